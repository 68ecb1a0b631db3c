/*
 * Computes where a descendant view's bounds fall in an ancestor's coordinates. getDescendantRect
 * fills the rectangle with the descendant's own size, then the shared mapper builds a transform
 * through MatrixUtils, maps the rectangle as floats and rounds it back into the caller's Rect.
 */
package ui.util;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

public class DescendantRects {
	public static final RectMapper IMPL;

	static {
		IMPL = new MatrixRectMapper();
	}

	public static void getDescendantRect(ViewGroup parent, View descendant, Rect out) {
		// Whatever out held before is overwritten, so the mapping always starts from (0, 0, width,
		// height) in the descendant's own coordinates.
		out.set(0, 0, descendant.getWidth(), descendant.getHeight());
		IMPL.mapRect(parent, descendant, out);
	}

	public interface RectMapper {
		void mapRect(ViewGroup parent, View descendant, Rect out);
	}

	public static class MatrixRectMapper implements RectMapper {

		@Override
		public void mapRect(ViewGroup parent, View descendant, Rect out) {
			Matrix m = MatrixUtils.localMatrix.get();
			if (m == null) {
				m = new Matrix();
				MatrixUtils.localMatrix.set(m);
			} else {
				// A matrix left over from an earlier call on this thread is reset to identity
				// first, because computeMatrixToAncestor only pre-multiplies onto what it is
				// given.
				m.set(MatrixUtils.identityMatrix);
			}

			MatrixUtils.computeMatrixToAncestor(parent, descendant, m);

			RectF rectF = MatrixUtils.localRectF.get();
			if (rectF == null) {
				rectF = new RectF();
			}
			rectF.set(out);
			m.mapRect(rectF);

			// Rounds each edge to the nearest pixel, e.g. 10.6 becomes 11, 10.4 becomes 10 and -5
			// stays -5.
			out.set(Math.round(rectF.left), Math.round(rectF.top),
					Math.round(rectF.right), Math.round(rectF.bottom));
		}
	}

}
