/*
 * Builds the transform from a descendant view up to an ancestor, and holds per-thread scratch
 * slots plus an identity matrix that callers use to reset them.
 */
package ui.util;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewParent;

/**
 * Helper methods for computing matricies relative to views
 */
public class MatrixUtils {

	public static final ThreadLocal<Matrix> localMatrix = new ThreadLocal<>();
	public static final ThreadLocal<RectF> localRectF = new ThreadLocal<>();
	public static final Matrix identityMatrix = new Matrix();

	/**
	 * Recurses up to the level just below parent first, so outer offsets are applied before inner
	 * ones. At each level it pre-translates by the view's left/top minus its parent's scroll and
	 * pre-concatenates any non-identity view matrix. For example, a child at left 10 in a parent
	 * scrolled by 4 maps x to x + 10 - 4.
	 */
	public static void computeMatrixToAncestor(ViewParent parent, View descendant, Matrix out) {
		ViewParent vp = descendant.getParent();
		if (vp instanceof View && vp != parent) {
			final View vpView = (View) vp;
			computeMatrixToAncestor(parent, vpView, out);
			out.preTranslate(-vpView.getScrollX(), -vpView.getScrollY());
		}
		out.preTranslate(descendant.getLeft(), descendant.getTop());

		if (!descendant.getMatrix().isIdentity()) {
			out.preConcat(descendant.getMatrix());
		}
	}
}
