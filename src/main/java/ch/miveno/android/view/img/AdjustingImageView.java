package ch.miveno.android.view.img;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import ch.miveno.android.AppResources;

/**
 * Sizes one side from the other using a width-to-height ratio. Without a ratio it measures like
 * its parent class.
 */
public class AdjustingImageView extends NetworkImageView {

    /**
     * The multiplier by which the first dimension we know is multiplied for the second
     * one (e.g. 4:3)
     */
    private float aspectRatio = Float.NaN;

    /**
     * Indicates if we match or fill the image into the view if the bounds of the view are known
     */
    private boolean matchHeight;

    // Constructors //

    public AdjustingImageView(Context context) {
        super(context);
    }


    public AdjustingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }


    public AdjustingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    // Methods //

    /// Private ///

    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                AppResources.Styleables.AdjustingImageView);
        if (a != null) {
            // adjust on width or height?
            matchHeight = a.getInt(0, 2) == 1;

            a.recycle();

        } else {
            matchHeight = false;
        }
    }


    /// Override ///

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable availableImage = getDrawable();

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // get aspect-ratio
        float ratio = aspectRatio;
        if (Float.isNaN(ratio)) {
            if (availableImage == null) {
                ratio = Float.NaN;
            } else {
                ratio = (float) availableImage.getIntrinsicWidth()
                        / (float) availableImage.getIntrinsicHeight();
            }
        }

        // Default measuring is used until setAspectRatio supplies a number. It is also used
        // whenever the side we size from is 0, as under an unspecified measure spec.
        if (Float.isNaN(aspectRatio)
                || (matchHeight && height <= 0) || (!matchHeight && width <= 0)) {
            // nothing known, let default behavior do it's thing
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        } else {
            // we got our multiplier and need to adjust the size

            if (matchHeight) {
                // bounds are known, adjust them to match the size
                width = (int) (height * ratio);

            } else {
                // bounds are known, adjust them to fill the given area
                height = (int) (width / ratio);
            }

            // With ratio 1.333, a height of 300 gives width 400, and a width of 400 gives height
            // 300. The int casts drop any fraction.
            setMeasuredDimension(width, height);
        }
    }

    /**
     * A visibility change requests a new layout so the size is measured again.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // if the visibility changed we should redo the view
        requestLayout();
    }

    /// Public ///

    public void setAspectRatio(float aspectRatio) {
        // This takes effect on the next measure pass only, because no layout is requested here.
        // NaN restores default measuring.
        this.aspectRatio = aspectRatio;
    }

}
