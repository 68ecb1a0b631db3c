/*
 * Custom view that fills its padded area with a staggered grid of faint white dots. Every
 * constructor calls init, which reads the screen density and builds the paint. onSizeChanged
 * stores the padded bounds, and draw needs those bounds. draw walks the grid row by row and places
 * two offset dots in each cell.
 */
package tr.com.pelvedor.mobilesecurity.vpn.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CirclePatternView extends View {
    public CirclePatternView(Context context) {
        super(context);
        init();
    }

    public CirclePatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CirclePatternView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public CirclePatternView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public final void init() {
        density = getResources().getDisplayMetrics().density;

        paint = new Paint();
        // ARGB 0x16ffffff is white at alpha 0x16, which is 22 of 255, so the dots show only as a
        // faint overlay.
        paint.setColor(0x16ffffff);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        bounds = new RectF(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // Sizes are in dp and are scaled by density. At density 2 a cell is 29 by 23 pixels and
        // each dot has a radius of 3.5 pixels.
        float dotRadius = 1.75f * density;
        float stepX = 14.5f * density;
        float stepY = 11.5f * density;
        float offsetX1 = 1.75f * density;
        float offsetY1 = 1.75f * density;
        float offsetX2 = 9f * density;
        float offsetY2 = 7.5f * density;

        float startX = bounds.left;
        float startY = bounds.top;

        // Both loops run one dot radius past the right and bottom edges, so dots that are only
        // partly inside the border are still drawn.
        for (float y = startY; y < bounds.bottom + dotRadius; y += stepY)
            for (float x = startX; x < bounds.right + dotRadius; x += stepX) {
                canvas.drawCircle(x + offsetX1, y + offsetY1, dotRadius, paint);
                canvas.drawCircle(x + offsetX2, y + offsetY2, dotRadius, paint);
            }
    }

    public RectF bounds;
    public Paint paint;
    public float density;
}
