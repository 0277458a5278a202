/*
 * Pager adapter over a fixed list of views, each with a page title. The pager adds a page's view
 * to the container when it is instantiated and removes it when destroyed. Pages are matched by
 * object identity, since the view itself is the page object.
 */
package ch.miveno.android.util;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class PageTitleAdapter extends PagerAdapter {

	public static class PageItem{
		public final CharSequence title;
		public final View view;

        public PageItem(CharSequence title, View view) {
            this.title = title;
            this.view = view;
        }


	}

	/**
	 * The list is held as given, so it is read directly on each count and lookup.
	 */
	private final List<PageItem> items;

	public PageTitleAdapter(List<PageItem> items){
		this.items = items;
	}



    private PageItem getItem(int position){
		return items.get(position);
	}
	

	@Override
	public int getCount() {
		return items.size();
	}

	
	@Override
	public CharSequence getPageTitle(int position) {
		return getItem(position).title;
	}

	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = getItem(position).view;
		// Each view must have no parent at this point, or addView throws IllegalStateException.
		container.addView(view);
		return view;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity works because instantiateItem returns the view itself.
		return view == object;
	}

}
