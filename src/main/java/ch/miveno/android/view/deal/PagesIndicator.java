/*
 * Row of bullet images, one per page, with the bullet at the current page drawn active.
 * setNumPages adds or removes bullet views to match the count and clamps the current page, and
 * setPageNumber moves the active bullet. Both redraw every bullet.
 */
package ch.miveno.android.view.deal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ch.miveno.mediamarkt.android.R;

import java.util.ArrayList;
import java.util.List;

public class PagesIndicator extends LinearLayout {
    private int pageCount;
    private int currentPage;
    private List<ImageView> pageViews;

    public PagesIndicator(Context context) {
        super(context);
        reset();
    }

    public PagesIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        reset();
    }

    public PagesIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        reset();
    }

    private void reset() {
        pageCount = 0;
        currentPage = 0;
        pageViews = new ArrayList<>();
    }

    private ImageView createPageView() {
        return (ImageView) LayoutInflater.from(getContext()).inflate(R.layout.pages_indicator_item, this, false);
    }

    private void updateBullets() {
        int i = 0;

        for (ImageView bullet : pageViews) {
            bullet.setImageResource(i++ == currentPage ?
                    R.drawable.bulletactive : R.drawable.bulletinactive);
        }
    }

    public void setNumPages(int numPages) {
        if (pageCount != numPages) {
            // The current page is clamped to the last page; with zero pages it becomes -1, so no
            // bullet is active.
            if (currentPage >= numPages)
                currentPage = numPages - 1;

            pageCount = numPages;

            // Extra bullets are removed from the front and new ones added at the end; going from 5
            // to 3 pages drops the first two views.
            while (pageViews.size() > numPages)
                removeView(pageViews.remove(0));

            while (pageViews.size() < numPages) {
                ImageView v = createPageView();
                pageViews.add(v);
                addView(v);
            }

            updateBullets();
        }
    }

    public void setPageNumber(int pageNumber) {
        // Not range checked: a value outside 0 to pageCount - 1 leaves every bullet inactive.
        currentPage = pageNumber;
        updateBullets();
    }
}
