/*
 * Robolectric tests that draw custom views into bitmaps and check their pixels, the drawText calls
 * they make and the rectangles DescendantRects maps. The ScanProgress tests start from square(),
 * which lays the view out at 300 by 300, because render() sizes its bitmap from the laid-out width
 * and height.
 */
package tr.com.pelvedor.mobilesecurity.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import tr.com.pelvedor.mobilesecurity.vpn.ui.CirclePatternView;
import tr.com.pelvedor.mobilesecurity.vpn.ui.ScanProgress;
import ui.util.DescendantRects;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
    final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * A view that has not been laid out has zero size, which makes createBitmap throw
     * IllegalArgumentException.
     */
    static Bitmap render(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    ScanProgress square() {
        ScanProgress p = new ScanProgress(ctx);
        p.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        // From exact specs of 400 by 300, the view is expected to stay square at the smaller side,
        // 300.
        assertEquals(300, p.getMeasuredWidth());
        assertEquals(300, p.getMeasuredHeight());
        p.layout(0, 0, 300, 300);
        return p;
    }

    @Test
    public void scanProgressDrawsRingInModeColourAndCentredImage() {
        ScanProgress p = square();
        p.setMode(3);
        p.setImageResource(R.drawable.ic_turn_off_copy_smaller_red);
        Bitmap b = render(p);
        // progress band lies 105..123 px from the centre of a 150 px radius
        assertEquals(ScanProgress.colors[3], b.getPixel(150, 36));
        // This probe and the one above are each 114 px from the centre (264 - 150 to the right,
        // 150 - 36 above), so both fall inside the band.
        assertEquals(ScanProgress.colors[3], b.getPixel(264, 150));

        // the image fills a 120 px square (40 % of the radius each side) at the centre
        Bitmap ref = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        p.image.drawable.setBounds(0, 0, 120, 120);
        p.image.drawable.draw(new Canvas(ref));
        int opaque = 0;
        // Only fully opaque reference pixels are compared, because partly transparent ones would
        // blend with whatever lies beneath them in the view.
        for (int x = 0; x < 120; x++)
            for (int y = 0; y < 120; y++)
                if (ref.getPixel(x, y) >>> 24 == 255) {
                    opaque++;
                    // The offset of 90 is 150 - 60, which puts the 120 px reference square's
                    // centre on the view's centre.
                    assertEquals(ref.getPixel(x, y), b.getPixel(90 + x, 90 + y));
                }
        assertTrue(opaque > 500);

        p.image.recycled = true;
        assertThrows(IllegalStateException.class, () -> render(p));
    }

    @Test
    public void scanShowsPercentRoundedUpAndCappedAt100() {
        ScanProgress p = square();
        p.setScanInProgress(true);
        p.setMaxProgress(300);
        List<String> texts = new ArrayList<>();
        Canvas c = new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)) {
            // Only this overload is recorded, so text drawn through another drawText overload
            // would be missed.
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                super.drawText(text, x, y, paint);
            }
        };
        // Progress 1 of 300 is 0.33 % and is expected as 1; 350 of 300 is about 117 % and is
        // expected as 100.
        p.setProgress(1);
        p.draw(c);
        p.setProgress(350);
        p.draw(c);
        assertEquals(List.of("1", "%", "100", "%"), texts);
    }

    @Test
    public void circlePatternStartsAtPaddedTopLeft() {
        CirclePatternView v = new CirclePatternView(ctx);
        v.setPadding(10, 20, 0, 0);
        v.layout(0, 0, 60, 50);
        Bitmap b = render(v);
        int dot = 0x16ffffff;
        // Relative to the padded corner (10, 20), dots are expected at (1, 1), (9, 7), (16, 1) and
        // (1, 13), and none at (1, 7).
        assertEquals(dot, b.getPixel(11, 21));
        assertEquals(dot, b.getPixel(19, 27));
        assertEquals(dot, b.getPixel(26, 21));
        assertEquals(dot, b.getPixel(11, 33));
        assertEquals(0, b.getPixel(11, 27));
        for (int x = 0; x < 60; x++)
            for (int y = 0; y < 50; y++)
                if (x < 10 || y < 20) assertEquals(0, b.getPixel(x, y));
    }

    @Test
    public void descendantRectFollowsScrollAndTranslation() {
        FrameLayout parent = new FrameLayout(ctx), mid = new FrameLayout(ctx);
        View child = new View(ctx);
        parent.addView(mid);
        mid.addView(child);
        mid.layout(10, 20, 110, 120);
        child.layout(5, 5, 45, 35);
        mid.scrollTo(0, 30);
        child.setTranslationX(7);
        Rect out = new Rect();
        // Child (5, 5, 45, 35) moves by translation 7 to (12, 5, 52, 35), then by mid's scroll of
        // 30 to (12, -25, 52, 5), then by mid's offset to (22, -5, 62, 25).
        DescendantRects.getDescendantRect(parent, child, out);
        assertEquals(new Rect(22, -5, 62, 25), out);
        // Scrolling moves only mid's content, so mid maps to its layout bounds unchanged.
        DescendantRects.getDescendantRect(parent, mid, out);
        assertEquals(new Rect(10, 20, 110, 120), out);
    }
}
