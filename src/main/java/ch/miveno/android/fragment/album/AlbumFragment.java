/*
 * Shows a grid of deals filtered by a category picked from a spinner in the action bar, or by a
 * term typed in a search action mode. Three synthetic categories, popular, all and own, are
 * prepended to the stored ones and recognised by identity, each mapping to its own data store
 * query and adapter view type. Changes go through setCategory or setSearchText, which recompute
 * m_deals in updateDeals and push it into the adapter, while updates arriving in updateUi reload
 * deals or refill the spinner. The spinner is wired when the options menu is built, and onStop
 * restores the normal title bar.
 */
package ch.miveno.android.fragment.album;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import ch.miveno.android.activity.MainActivity;
import ch.miveno.android.activity.NavigationDrawerActivity;
import ch.miveno.android.fragment.album.adapter.AlbumItemAdapter;
import ch.miveno.android.fragment.generic.DealListFragment;
import ch.miveno.android.layout.LayoutHelper;
import ch.miveno.android.util.BaseRecyclerAdapter;
import ch.miveno.android.util.SearchActionModeCallback;
import ch.miveno.android.view.deal.DealView;
import ch.miveno.android.view.img.NetworkImageView;
import ch.miveno.datamodel.DataModel;
import ch.miveno.entities.Category;
import ch.miveno.entities.Deal;
import ch.miveno.mediamarkt.android.R;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.brineza.util.Utils;

public class AlbumFragment extends DealListFragment<AlbumItemAdapter>
{
    /**
     * The synthetic categories are plain instances compared with ==, so they must stay the same
     * objects while the fragment lives; their names are set in onCreate, and m_category starts as
     * popular.
     */
    private Category m_category, m_popularCat = new Category(), m_allCat = new Category(), m_ownCat = new Category();
    private Spinner m_actionBarSpinner;
    private ArrayAdapter<Category> m_spinnerAdapter;
    private ActionMode m_actionMode;
    private List<Deal> m_deals;
    /**
     * Non-empty search text takes priority over the category in updateDeals.
     */
    private CharSequence m_searchText;

    public AlbumFragment()
    {
        super(R.layout.fragment_album);
        m_category = m_popularCat;
    }

    /**
     * Built once, on first use. The closed spinner shows its row in the action bar text style,
     * drop-down rows get active or category styling, and every row gets the regular font and an
     * icon chosen by category identity.
     */
    private ArrayAdapter<Category> getSpinnerAdapter()
    {
        if (m_spinnerAdapter == null)
        {
            m_spinnerAdapter = new ArrayAdapter<Category>(getBaseActivity(), R.layout.action_bar_spinner_content, android.R.id.text1)
            {

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent)
                {
                    return bindView(super.getDropDownView(position, convertView, parent), position, true);
                }

                private View bindView(View row, int position, boolean dialog)
                {
                    Category category = getItem(position);
                    TextView tv = (TextView)row.findViewById(android.R.id.text1);
                    // The identity check against the selected category marks the active row.
                    final boolean isActive = category == m_category;
                    row.setActivated(isActive);
                    if (dialog)
                    {
                        tv.setTextAppearance(getContext(), isActive ? R.style.AppText_SpinnerItem_Active :
                                R.style.AppText_SpinnerItem_Category);
                    }
                    else
                    {
                        tv.setTextAppearance(getContext(), R.style.AppText_ActionBar_Content);
                    }
                    CalligraphyUtils.applyFontToTextView(getContext(), tv, getString(R.string.font_regular));
                    // A null category is labelled as all categories.
                    tv.setText(category == null ? getString(R.string.all_categories) : category.getName());

                    NetworkImageView icon = (NetworkImageView)row.findViewById(R.id.image);
                    if (icon != null)
                    {
                        icon.setApp(application);
                        icon.setVisibility(View.VISIBLE);
                        if (category == m_popularCat)
                        {
                            icon.setImageResource(R.drawable.category_popular);
                        }
                        else if (category == m_allCat)
                        {
                            icon.setImageResource(R.drawable.category_all);
                        }
                        else if (category == m_ownCat)
                        {
                            icon.setImageResource(R.drawable.category_trending);
                        }
                        else if (category != null && category.getIcon() != null)
                        {
                            icon.setVisibility(View.VISIBLE);
                            icon.setImage(category.getIcon());
                        }
                        else
                        {
                            icon.setVisibility(View.GONE);
                            icon.setImageDrawable(null);
                        }

                        // Only the active icon can take the main color, and only when the resource
                        // flag enables it; every other icon is tinted white.
                        if (isActive && getResources().getBoolean(R.bool.color_filter_selected_category))
                        {
                            icon.setColorFilter(getResources().getColor(R.color.app_main_color),
                                                PorterDuff.Mode.SRC_ATOP);
                        }
                        else
                        {
                            icon.setColorFilter(getResources().getColor(R.color.white),
                                                PorterDuff.Mode.SRC_ATOP);
                        }
                    }

                    return row;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent)
                {
                    return bindView(super.getView(position, convertView, parent), position, false);
                }
            };
            m_spinnerAdapter.setDropDownViewResource(R.layout.listitem_spinner_category);
            // updateSpinnerCategories calls back into this method, which by then returns the
            // assigned adapter instead of building another one.
            updateSpinnerCategories();
        }
        return m_spinnerAdapter;
    }

    /**
     * The synthetic categories take positions 0 to 2, the order setSpinnerAdapter and
     * startSearchActionMode rely on; a null store result gives just these three.
     */
    private List<Category> getSpinnerCategories()
    {
        List<Category> result = application.getDataStore().getCategories();
        if (result == null) result = new ArrayList<>();

        result.add(0, m_popularCat);
        result.add(1, m_allCat);
        result.add(2, m_ownCat);

        return result;
    }

    private void prepareActionBarSpinner()
    {
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.action_bar_spinner);
        // Nothing is wired up unless the custom view inflated as a Spinner.
        View spinnerView = getSupportActionBar().getCustomView();
        if (spinnerView instanceof Spinner)
        {
            m_actionBarSpinner = (Spinner)spinnerView;

            setSpinnerAdapter();

            // Attaching the listener in a posted runnable lets the adapter and the initial
            // selection settle first.
            m_actionBarSpinner.post(new Runnable()
            {
                @Override
                public void run()
                {
                    m_actionBarSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                    {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, final int position, long id)
                        {
                            // The category switch is posted to the fragment view's queue rather
                            // than run inside the selection callback.
                            getView().post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    setCategory(m_spinnerAdapter.getItem(position));
                                }
                            });
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView)
                        {
                            setCategory(m_popularCat);
                        }
                    });
                }
            });
            updateUi(0);
        }
    }

    /**
     * Picking a category clears any search text, recomputes the deals, updates view type and
     * tracking, and scrolls to the top; notifyDataSetChanged redraws the active row highlight.
     */
    private void setCategory(Category cat)
    {
        m_category = cat;
        m_searchText = null;
        m_spinnerAdapter.notifyDataSetChanged();
        updateDeals();
        updateAdapterView();
        m_adapter.setValues(m_deals);
        getRecyclerView().scrollToPosition(0);
    }

    /**
     * Searching switches to the all category. It does not call updateAdapterView, so the view type
     * and tracking stay as the last setCategory left them; startSearchActionMode sets the all
     * category first.
     */
    private void setSearchText(CharSequence text)
    {
        m_searchText = text;
        m_category = m_allCat;
        updateDeals();
        m_adapter.setValues(m_deals);
    }

    /**
     * Runs only while the spinner has no adapter, so repeated calls attach it once per spinner.
     * With the all category current, indexOf gives 1 and the spinner moves there; popular at 0 is
     * left to the spinner's default.
     */
    private void setSpinnerAdapter()
    {
        if (m_actionBarSpinner != null && m_actionBarSpinner.getAdapter() == null)
        {
            m_actionBarSpinner.setAdapter(getSpinnerAdapter());
            int pos = getSpinnerCategories().indexOf(m_category);
            if (pos > 0) m_actionBarSpinner.setSelection(pos);
        }
    }

    /**
     * Locks the drawer closed while searching and switches to the all category in both the list
     * and the spinner.
     */
    private void startSearchActionMode()
    {
        SearchActionModeCallback callback = new SearchActionModeCallback((AppCompatActivity)getActivity())
        {

            @Override
            protected void textEntered(ActionMode mode, CharSequence charSequence, boolean enter)
            {
                // Empty text ends the search only when Enter is pressed. Otherwise empty text
                // simply lists all deals.
                if (Utils.isEmpty(charSequence) && enter) mode.finish();
                else setSearchText(charSequence);
            }

            @Override
            protected void finished()
            {
                // Leaving search restores popular deals and unlocks the drawer again.
                setSearchText(null);
                setCategory(m_popularCat);
                getActivityAs(MainActivity.class).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        };
        m_actionMode = getBaseActivity().startSupportActionMode(callback);
        getActivityAs(MainActivity.class).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        callback.getEditText().setHint(R.string.deal_search_hint);
        setCategory(m_allCat);
        if (m_actionBarSpinner != null)
        {
            // Position 1 is the all category (see getSpinnerCategories).
            m_actionBarSpinner.setSelection(1);
        }
    }

    /**
     * Maps the category to the adapter view type: 0 for all, 1 for popular, and 2 for own or any
     * stored category.
     */
    private void updateAdapterView()
    {
        application.getTracker().sendScreenView("/album/" + m_category.getName());
        m_adapter.setViewType(m_category == m_allCat ? 0 :
                                      m_category == m_popularCat ? 1 : 2);
    }

    /**
     * Search text wins; otherwise each synthetic category has its own query, own deals are
     * filtered by the current user id, and any other category is queried as it is.
     */
    private void updateDeals()
    {
        if (!Utils.isEmpty(m_searchText))
        {
            m_deals = application.getDataStore().searchDeals(m_searchText);
        }
        else if (m_category == m_allCat) m_deals = application.getDataStore().getAllDeals();
        else if (m_category == m_popularCat) m_deals = application.getDataStore().getTopRankedDeals();
        else if (m_category == m_ownCat) m_deals = application.getDataStore().getDealsOfUser(true, application.getDataStore().getCurrentUserId());
        else m_deals = application.getDataStore().getDealsByCategory(m_category);
    }

    /**
     * Refills the spinner from scratch so it mirrors the stored categories plus the three
     * synthetic entries.
     */
    private void updateSpinnerCategories()
    {
        getSpinnerAdapter().clear();
        for (Category cat : getSpinnerCategories())
            m_spinnerAdapter.add(cat);
    }

    @Override
    protected AlbumItemAdapter createNewAdapter()
    {
        final AlbumItemAdapter adapter = new AlbumItemAdapter(this);
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClick(View view, int position)
            {
                // Only taps on a DealView open details, and an open search is ended afterwards,
                // which resets the list to popular deals.
                if (view instanceof DealView)
                {
                    showDealDetails(adapter.getItem(position));
                    if (m_actionMode != null) m_actionMode.finish();
                }
            }
        });
        return adapter;
    }

    @Override
    protected boolean createOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Until the fragment is attached the base menu is used, since the spinner setup needs the
        // activity's action bar.
        if (isAdded())
        {
            inflater.inflate(R.menu.fragment_album, menu);
            prepareActionBarSpinner();
            return true;
        }
        else return super.createOptionsMenu(menu, inflater);
    }

    @Override
    protected RecyclerView.LayoutManager getLayoutManager()
    {
        return LayoutHelper.createGridLayoutManager(getActivity());
    }

    @Override
    public Collection<? extends Deal> getValues()
    {
        // The base list fragment reads the current filtered list through this.
        return m_deals;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        m_popularCat.setName(getString(R.string.popular_deals));
        m_allCat.setName(getString(R.string.all_categories));
        m_ownCat.setName(getString(R.string.my_category));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_search:
                startSearchActionMode();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart()
    {
        // Skips reloading when the drawer activity reports a pending album back stack; own deals
        // are loaded only when the current user id is above zero.
        if (!getActivityAs(NavigationDrawerActivity.class).isAlbumBackStackPending())
        {
            application.getApiClient().loadDeals();
            application.getApiClient().loadCategories();
            long owner = application.getDataStore().getCurrentUserId();
            if (owner > 0)
            {
                application.getApiClient().loadOwnDeals(owner);
            }
        }
        super.onStart();
        getListAdapter().notifyDataSetChanged();
        getRecyclerView().invalidate();

        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Restores the normal title bar so other screens do not keep the category spinner.
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Deals are computed before super.onViewCreated so getValues already returns the current
        // category's list when the base setup runs.
        updateDeals();
        super.onViewCreated(view, savedInstanceState);
        updateAdapterView();
        m_emptyText.setLoadingText(R.string.msg_empty_album);
        m_emptyTextSub.setVisibility(View.GONE);
    }

    @Override
    public void updateUi(int code, Object... params)
    {
        // Deal updates recompute the list before the base class handles the update; category
        // updates refill the spinner and attach its adapter if the spinner has none yet.
        if (DataModel.isUpdateFor(code, params, Deal.class)) updateDeals();
        super.updateUi(code, params);
        if (DataModel.isUpdateFor(code, params, Category.class))
        {
            updateSpinnerCategories();
            setSpinnerAdapter();
        }
    }
}
