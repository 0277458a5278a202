/*
 * A ViewPager wrapped with a page indicator and an overlay view, driven by a subclass of
 * IndicatedPagerAdapter. onFinishInflate finds the child views, and setAdapter then installs the
 * adapter together with the item click listener and updates the indicator. The indicator is
 * updated again on each page selection to show the page count and current page. A click listener
 * set before the adapter is kept and handed to any adapter installed later.
 */
package ch.miveno.android.view.deal;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import ch.miveno.android.MivenoApplication;
import ch.miveno.mediamarkt.android.R;

public class IndicatedViewPager extends FrameLayout {

    private ViewPager viewPager;
    @Nullable
    private IndicatedPagerAdapter adapter;
    private MivenoApplication app;
    private PagesIndicator pagesIndicator;
    private View overlayView;
    private View.OnClickListener onItemClickListener;

    public IndicatedViewPager(Context context) {
        super(context);
    }

    public IndicatedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndicatedViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            updateIndicator();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private void updateIndicator() {
        if (pagesIndicator != null && adapter != null) {
            // One page or none hides the indicator.
            pagesIndicator.setVisibility(adapter.getCount() > 1 ? VISIBLE : GONE);
            pagesIndicator.setNumPages(adapter.getCount());
            pagesIndicator.setPageNumber(viewPager.getCurrentItem());
        }
    }

    public MivenoApplication getApp() {
        return app;
    }

    public int getSelectedIndex() {
        return viewPager.getCurrentItem();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // In the layout editor nothing is looked up, so viewPager stays null there.
        if (isInEditMode())
            return;

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(pageChangeListener);
        pagesIndicator = (PagesIndicator) findViewById(R.id.pages_indicator);
        overlayView = findViewById(R.id.pager_overlay);
    }

    /**
     * Needs onFinishInflate to have set viewPager and a non-null adapter; the stored click
     * listener is passed on first so the new adapter's pages get it.
     */
    public void setAdapter(IndicatedPagerAdapter adapter) {
        this.adapter = adapter;
        this.adapter.setOnItemClickListener(onItemClickListener);
        viewPager.setAdapter(adapter);
        updateIndicator();
    }

    public void setApp(MivenoApplication app) {
        this.app = app;
    }

    public void setOnItemClickListener(View.OnClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        if (adapter != null)
            this.adapter.setOnItemClickListener(onItemClickListener);
    }

    public void setSelectedIndex(int index) {
        viewPager.setCurrentItem(index);
    }


    /**
     * Base adapter that holds the app and the item click listener for subclasses to use on their
     * pages.
     */
    public abstract static class IndicatedPagerAdapter extends PagerAdapter {
        protected final MivenoApplication m_app;
        protected View.OnClickListener m_onItemClickListener;

        protected IndicatedPagerAdapter(MivenoApplication app) {
            this.m_app = app;
        }

        public void setOnItemClickListener(View.OnClickListener onItemClickListener) {
            m_onItemClickListener = onItemClickListener;
        }
    }
}
