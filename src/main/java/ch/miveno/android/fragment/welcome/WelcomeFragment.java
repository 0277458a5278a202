/*
 * Start screen with login, register and two anonymous entry actions above a swipeable pager of
 * welcome pages. The pages come from the welcome_page_ids resource array. Each page layout is
 * inflated the first time it is shown and kept in an array while this view exists, so swiping back
 * reuses it. onClick either opens the login screen in the matching mode or asks the application to
 * register anonymously.
 */
package ch.miveno.android.fragment.welcome;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.miveno.android.activity.WelcomeActivity;
import ch.miveno.android.fragment.BaseFragment;
import ch.miveno.android.fragment.scan.ScanFragment;
import ch.miveno.android.view.deal.IndicatedViewPager;
import ch.miveno.mediamarkt.android.R;

public class WelcomeFragment extends BaseFragment implements View.OnClickListener {

    @Nullable
    private IndicatedViewPager m_pager;

    public WelcomeFragment() {
        super(R.layout.fragment_welcome);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // onAttach runs before the view is built, so the title is in place by then.
        activity.setTitle(R.string.app_name);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_login:
                getActivityAs(WelcomeActivity.class).showLogin(false);
                break;
            case R.id.action_register:
                getActivityAs(WelcomeActivity.class).showLogin(true);
                break;
            case R.id.action_welcome_album:
                // The album entry only registers anonymously.
                application.registerAnonymous();
                break;
            case R.id.action_welcome_scan:
                application.registerAnonymous();
                // The scan entry also chooses ScanFragment as the start fragment, after requesting
                // the anonymous registration.
                application.setStartFragmentClass(ScanFragment.class);
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.action_login).setOnClickListener(this);
        view.findViewById(R.id.action_register).setOnClickListener(this);
        view.findViewById(R.id.action_welcome_scan).setOnClickListener(this);
        view.findViewById(R.id.action_welcome_album).setOnClickListener(this);

        final TypedArray pageIds = getResources().obtainTypedArray(R.array.welcome_page_ids);

        // There is one cache slot per array entry, and getCount returns the same length, so every
        // pager position indexes inside pages.
        final View[] pages = new View[pageIds.length()];

        m_pager = (IndicatedViewPager) view.findViewById(R.id.indicated_view_pager);

        // With no pager in the layout, no pages are built, but the screen view is still sent.
        if (m_pager != null) {
            m_pager.setAdapter(new IndicatedViewPager.IndicatedPagerAdapter(application) {
                @Override
                public int getCount() {
                    return pageIds.length();
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    // The page leaves the container but stays cached in pages for reuse.
                    container.removeView(pages[position]);
                }

                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    // getResourceId falls back to 0 when the entry is not a resource.
                    if (pages[position] == null) {
                        pages[position] = LayoutInflater.from(WelcomeFragment.this.getActivity())
                            .inflate(pageIds.getResourceId(position, 0), container, false);
                    }

                    // Removing the page first keeps addView from failing when the cached page is
                    // still a child of this container.
                    container.removeView(pages[position]);
                    container.addView(pages[position]);

                    return pages[position];
                }

                @Override
                public boolean isViewFromObject(View view, Object o) {
                    // instantiateItem returns the page view itself, so an identity check matches a
                    // view to its key.
                    return view == o;
                }
            });
        }

        application.getTracker().sendScreenView("/");
    }
}
