/*
 * Square circular progress dial. It draws a shadowed white disc with a grey track and a coloured
 * arc for progress out of maxProgress. Its centre shows either a percentage while a scan runs or
 * an image otherwise. The arc colour comes from the colors table indexed by mode. Setters store
 * state and request a redraw, onMeasure forces a square, onSizeChanged stores the padded bounds,
 * and draw derives every radius from those bounds on each pass.
 */
package tr.com.pelvedor.mobilesecurity.vpn.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.util.AttributeSet;
import android.view.View;

import app.ui.drawable.DrawableHolder;

public class ScanProgress extends View {
    public ScanProgress(Context context) {
        super(context);
        init();
    }

    public ScanProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScanProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public ScanProgress(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public final void init() {
        mode = 0;
        progress = 0;
        maxProgress = 100;

        float density = getResources().getDisplayMetrics().density;

        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setColor(0xffffffff);
        ringPaint.setStyle(Paint.Style.FILL);
        ringPaint.setShadowLayer(20.0f, 0, 0, 0xffeeeeee);
        // Draws the view into a software layer so the shadow set on ringPaint is rendered around
        // the circles.
        setLayerType(LAYER_TYPE_SOFTWARE, ringPaint);

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(0xffeeeeee);
        backgroundPaint.setStyle(Paint.Style.FILL);

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setColor(colors[mode]);
        progressPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        // Uses the smaller side for both dimensions, so a 300 by 200 measurement becomes 200 by
        // 200.
        width = Math.min(width, height);

        setMeasuredDimension(width, width);
    }


    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        bounds = new RectF(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int color = colors[mode];
        float centerX = bounds.centerX();
        float centerY = bounds.centerY();
        float radius = Math.min(bounds.width(), bounds.height()) / 2.0f;
        float imageRadius = radius * 0.4f;

        float realRadius = 850.0f;
        // Every radius is scaled from a design whose outer radius is 850 units. For radius 200 the
        // scale is about 0.235, which gives central 175.3, inner 128.2 and a progress band from
        // 140.5 to 164.0.
        float scale = radius / realRadius;

        float outerRadius = 850.0f * scale;
        float centralRadius = 745.0f * scale;
        float innerRadius = 545.0f * scale;

        float progressMax = 697.0f * scale;
        float progressMin = 597.0f * scale;

        progressPaint.setColor(colors[mode]);

        // Resets the shadow blur on every pass so that it stays in proportion to the dial's
        // current size.
        ringPaint.setShadowLayer(64.0f * scale, 0, 0, 0x5c000000);

        // Paint order matters. The shadowed outer disc goes first, then the grey track between the
        // inner and central radii. The shadowed inner disc comes next, then a white ring repaints
        // the band from central to outer. The progress band lies inside the grey track.
        canvas.drawCircle(centerX, centerY, outerRadius, ringPaint);
        drawArcSegment(canvas, centerX, centerY, innerRadius, centralRadius, 0, 360, backgroundPaint);
        canvas.drawCircle(centerX, centerY, innerRadius, ringPaint);
        drawArcSegment(canvas, centerX, centerY, centralRadius, outerRadius, 0, 360, ringPaint);

        float progressFraction = (float) progress / maxProgress;
        // ceil rounds any nonzero fraction up, and min caps the result at 100. For example, 37 of
        // 40 gives 0.925, which is shown as 93.
        int progressInt = (int) Math.min(100.0, Math.ceil(100.0f * progressFraction));

        // An angle of -90 is the top of the circle, and positive sweeps run clockwise, so progress
        // fills clockwise from twelve o'clock.
        drawArcSegment(canvas, centerX, centerY, progressMin, progressMax, -90, progressFraction * 360, progressPaint);

        if(scanInProgress)
        {
            String progressString = String.valueOf(progressInt);
            int percentWidth;

            progressPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            progressPaint.setTextSize(innerRadius * 0.90f);
            progressPaint.setTextAlign(Paint.Align.CENTER);

            Rect textSize = new Rect();
            progressPaint.getTextBounds(progressString, 0, progressString.length(), textSize);
            // The number is centred, nudged left by a tenth of its width, and its baseline sits
            // half a text height below the centre so the digits look vertically centred.
            canvas.drawText(progressString, centerX - textSize.width() * 0.1f, textSize.height() / 2 + centerY, progressPaint);
            percentWidth = textSize.width();

            progressPaint.setTextSize(innerRadius * 0.45f);
            textSize = new Rect();
            progressPaint.setTextAlign(Paint.Align.LEFT);
            progressPaint.getTextBounds("%", 0, 1, textSize);
            // The percent sign is drawn at half the size and left-aligned, starting a quarter of
            // its own width before the number's right edge. percentWidth / 2 is integer division.
            canvas.drawText("%", centerX + percentWidth / 2 - textSize.width() * 0.25f, centerY + textSize.height() / 2, progressPaint);
        }
        else
        {
            // When no scan runs, the band is drawn as a full ring in the mode colour, which covers
            // the partial arc drawn above.
            drawArcSegment(canvas, centerX, centerY, progressMin, progressMax, -90, 360, progressPaint);

            if (image != null) {
                RectF dstRect = new RectF(0.0f, 0.0f, imageRadius * 2.0f, imageRadius * 2.0f);
                // The image is a square of side 0.8 times the radius, centred on the dial.
                dstRect.offset(centerX - imageRadius, centerY - imageRadius);

                DrawableHolder holder = image;
                if (holder.recycled) {
                    throw new IllegalStateException("Recycled vector graphics should not be used.");
                }
                if (holder.drawable != null) {
                    Rect rect = new Rect((int) dstRect.left, (int) dstRect.top, (int) dstRect.right, (int) dstRect.bottom);
                    int type = holder.drawableType;
                    // type 1 holds a bitmap, type 2 a vector drawable
                    if (type != 1) {
                        // A drawable type other than 1 or 2 draws nothing.
                        if (type == 2) {
                            Drawable drawable = holder.drawable;
                            if (!(drawable instanceof VectorDrawable)) {
                                throw new IllegalArgumentException("'drawable' argument should be a VectorDrawable type.");
                            }
                            VectorDrawable vectorDrawable = (VectorDrawable) drawable;
                            vectorDrawable.setBounds(rect);
                            vectorDrawable.draw(canvas);
                        }
                    } else {
                        BitmapDrawable bitmapDrawable = (BitmapDrawable) holder.drawable;
                        bitmapDrawable.setBounds(rect);
                        bitmapDrawable.draw(canvas);
                    }
                }
            }
        }
    }

    /**
     * Fills the ring section between radius1 and radius2. A full sweep adds the outer circle
     * clockwise and the inner one counter-clockwise, so the default winding fill leaves the hole
     * empty. Otherwise the outer arc runs forward and the inner arc runs back. close then joins
     * the two ends, and the implicit line between them forms the other.
     */
    public void drawArcSegment(Canvas canvas, float centerX, float centerY, float radius1, float radius2, float startAngle, float sweepAngle, Paint paint) {
        Path path = new Path();
        path.reset();

        if (sweepAngle >= 360)
        {
            path.addCircle(centerX, centerY, radius2, Path.Direction.CW);
            path.addCircle(centerX, centerY, radius1, Path.Direction.CCW);
        }
        else
        {
            RectF rect1 = new RectF(centerX - radius1, centerY - radius1, centerX + radius1, centerY + radius1);
            RectF rect2 = new RectF(centerX - radius2, centerY - radius2, centerX + radius2, centerY + radius2);

            path.arcTo(rect2, startAngle, sweepAngle, false);
            path.arcTo(rect1, startAngle + sweepAngle, -sweepAngle, false);
        }
        path.close();

        canvas.drawPath(path, paint);
    }

    /**
     * mode indexes colors in draw, so only 0 to 3 are valid. The view redraws only when the value
     * actually changes.
     */
    public void setMode(int value) {
        if (mode != value) {
            mode = value;
            invalidate();
        }
    }

    public int getMode() {
        return mode;
    }

    public void setProgress(int value) {
        if (progress != value) {
            progress = value;
            invalidate();
        }
    }

    public int getProgress() {
        return progress;
    }

    public void setMaxProgress(int value) {
        if (maxProgress != value) {
            maxProgress = value;
            invalidate();
        }
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    /**
     * Each call builds a new holder and replaces the previous one.
     */
    public void setImageResource(int resId) {
        image = new DrawableHolder(getContext(), resId);
        invalidate();
    }

    public void setScanInProgress(boolean value)
    {
        // Unlike the other setters, this one does not call invalidate, so the switch between
        // percentage and image appears on the next redraw.
        scanInProgress = value;
    }

    /**
     * Opaque ARGB colours, one for each mode from 0 to 3.
     */
    public static final int[] colors = new int[]
            {
                    0xff0080bb,
                    0xff7ed321,
                    0xfff5a623,
                    0xffd0011b
            };

    public RectF bounds;
    public int mode = 0;
    public int progress;
    public int maxProgress;
    public boolean scanInProgress = false;
    public DrawableHolder image;
    public Paint ringPaint;
    public Paint backgroundPaint;
    public Paint progressPaint;
}
