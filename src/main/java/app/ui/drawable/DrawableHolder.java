/*
 * Loads a drawable resource and records its kind in drawableType: 2 for a vector drawable, 1 for a
 * bitmap drawable, and 0 for any other kind or a missing resource.
 */
package app.ui.drawable;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;

import androidx.core.content.ContextCompat;

public class DrawableHolder {

    public Drawable drawable;
    public boolean ready = false;
    public boolean recycled = false;
    // 0: undefined, 1: bitmap drawable, 2: vector drawable
    public int drawableType = 0;

    public DrawableHolder(Context context, int drawableres){

        drawable = ContextCompat.getDrawable(context, drawableres);

        // A null drawable returns here and leaves drawableType at 0.
        if(drawable==null) return;

        // The vector test runs first. Any other drawable subclass keeps 0.
        if(drawable instanceof VectorDrawable){
            drawableType = 2;
        }else if(drawable instanceof BitmapDrawable) {
            drawableType = 1;
        }

    }

}
