/*
 * Shows a drawable, optionally taken from its XML attribute, and keeps it playing when that
 * drawable is animatable. Attaching to a window, a visibility change and a window focus change
 * each call startAnimation. startAnimation starts the drawable only if it is not already running,
 * so repeated triggers never restart an animation midway.
 */
package ch.miveno.android.view.img;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Animatable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import ch.miveno.android.AppResources;

public class AnimationImageView extends ImageView {

    public AnimationImageView(Context context) {
        super(context);
    }

    
    public AnimationImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(attrs);
    }

    
    public AnimationImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        readAttributes(attrs);
    }

    // Methods //

    /// Private ///
    
    private void startAnimation() {
        // Drawables that do not implement Animatable, and a missing drawable, are left untouched.
        if (getDrawable() instanceof Animatable) {
            Animatable anim = (Animatable) getDrawable();
            
            if (!anim.isRunning()) {
                anim.start();
            }
        }
    }
    
    private void readAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, AppResources.Styleables.AnimationImageView);
        
        if (a != null) {
            // The first styled attribute names the drawable; without it the resource id 0 is
            // passed on.
            setImageResource(a.getResourceId(0, 0));

            a.recycle();
        }
    }
    
    
    /// Override ///
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        
        startAnimation();
    }
    
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        
        startAnimation();
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        
        startAnimation();
    }
}
