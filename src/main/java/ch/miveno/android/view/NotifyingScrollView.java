/*
 * Passes each scroll-position change of a ScrollView on to one optional listener, after the
 * ScrollView's own handling.
 */
package ch.miveno.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports every scroll change to a listener.
 */
public class NotifyingScrollView extends ScrollView {

    public interface OnScrollListener {
        /**
         * Gets the view itself, then the new and old horizontal and vertical offsets in the order
         * ScrollView passes them.
         */
        void onScrollChanged(NotifyingScrollView scrollView, int l, int t, int oldl, int oldt);
    }

    private OnScrollListener scrollListener;

    public NotifyingScrollView(Context context) {
        super(context);
    }

    public NotifyingScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NotifyingScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only one listener is kept; a later call replaces it and null stops the reports.
     */
    public void setOnScrollListener(OnScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }
}
