/*
 * Base for the app's activities. It wraps the base context, builds fragment transactions that
 * replace whatever is in the view with id containerId, and shows the application's pending-work
 * state in a progress view inside the toolbar. onCreate registers the activity with the
 * application and caches it in application. onStart, onResume, onPause and onStop then call that
 * same object, so they rely on onCreate having run first. The replace and back-stack methods
 * return transactions that are not yet committed, so callers must commit them. Until
 * setContentView has found a progress view, showProgress and hideProgress do nothing.
 */
package ch.miveno.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.miveno.android.MivenoApplication;
import ch.miveno.android.fragment.BaseFragment;
import ch.miveno.android.util.FacebookSessionUtil;
import ch.miveno.android.util.ThemedContextWrapper;
import ch.miveno.android.view.img.NetworkImageView;
import ch.miveno.entities.Image;
import ch.miveno.mediamarkt.android.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import net.brineza.util.UiUpdateListener;

/**
 * Abstract base activity
 */
public abstract class BaseActivity extends AppCompatActivity implements UiUpdateListener {
    /**
     * Evaluated per instance, so it holds the simple name of the concrete subclass, not of this
     * class.
     */
    protected final String activityTag = getClass().getSimpleName();
    private Toolbar toolbar;
    private View progressView;
    /**
     * Records the visibility last given to progressView. It stays unchanged while no progress view
     * has been found.
     */
    private boolean progressVisible;
    /**
     * onCreate resets this to true. While it is false, onBackPressed ignores the back key.
     */
    private boolean backPressEnabled;

    /**
     * Target view for every replace. Subclasses must set it before any fragment is shown;
     * NavigationDrawerActivity sets it to R.id.container.
     */
    protected int containerId;
    /**
     * Filled by getMivenoApplication, which onCreate calls. The lifecycle methods read the field
     * directly and do not call the getter.
     */
    protected MivenoApplication application;
    protected TabLayout tabLayout;


    /**
     * A titleId of zero or below leaves the activity title unchanged.
     */
    public FragmentTransaction replaceFragmentWithTitleRes(Fragment fragment, int titleId, String tag) {
        if ( titleId > 0 ) {
            setTitle(titleId);
        }
        return replaceFragment(fragment, tag);
    }


    /**
     * The transaction is neither committed nor added to the back stack here. It replaces every
     * fragment currently in containerId.
     */
    public FragmentTransaction replaceFragment(Fragment fragment, String tag) {
        return getSupportFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(containerId, fragment, tag);
    }

    
    /**
     * A null title keeps all current titles. A BaseFragment takes the title itself, and the
     * activity title is then left alone.
     */
    public FragmentTransaction replaceFragmentWithTitle(Fragment fragment, String title, String tag) {
        if ( title != null ) {
            if ( fragment instanceof BaseFragment ) {
                ((BaseFragment) fragment).setTitle(title);
            }
            else {
                setTitle(title);
            }
        }

        return replaceFragment(fragment, tag);
    }


    /**
     * The first call casts the Application once, and later calls return the cached value.
     */
    public MivenoApplication getMivenoApplication() {
        if ( application == null ) {
            application = (MivenoApplication) getApplication();
        }
        return application;
    }


    /**
     * Hook that does nothing here. NavigationDrawerActivity overrides it.
     */
    public void onFragmentAttached(Fragment fragment) {
    }


    public void showImage(final Image image) {
        // One-off fragment whose whole view is a NetworkImageView showing the captured image.
        BaseFragment imageFragment = new BaseFragment(0) {
            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                NetworkImageView view = new NetworkImageView(getActivity());
                view.setImage(image);
                return view;
            }
        };
        // The tag "image_fragment" is the one isImageFragmentShown looks up. Because the entry is
        // on the back stack, back returns to the previous content. The null title leaves all
        // titles as they were.
        addFragmentToBackStackWithTitle(imageFragment, null, "image_fragment").commit();
    }


    public void setBackPressEnabled(boolean enabled) {
        backPressEnabled = enabled;
    }
    
    
    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy's wrapper sits inside, and ThemedContextWrapper is the outermost context the
        // activity sees.
        super.attachBaseContext(new ThemedContextWrapper(this, CalligraphyContextWrapper.wrap(newBase)));
    }


    /**
     * Like replaceFragmentWithTitleRes, but the transaction is also pushed on the back stack under
     * the tag as its name, so a later popBackStack with that name can return to it.
     */
    public FragmentTransaction addFragmentToBackStackWithTitleRes(Fragment fragment, int titleId, String tag) {
        return replaceFragmentWithTitleRes(fragment, titleId, tag)
                .addToBackStack(tag)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    }


    /**
     * Like replaceFragmentWithTitle, but the transaction is also pushed on the back stack under
     * the tag as its name.
     */
    public FragmentTransaction addFragmentToBackStackWithTitle(Fragment fragment, String title, String tag) {
        return replaceFragmentWithTitle(fragment, title, tag)
                .addToBackStack(tag)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    }


    public View.OnClickListener createImageClickListener(final Image image) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click on an empty image does nothing.
                if ( !image.isEmpty() ) {
                    showImage(image);
                }
            }
        };
    }


    /**
     * Does nothing until setContentView has found a progress view.
     */
    public void showProgress() {
        if ( progressView != null ) {
            progressView.setVisibility(View.VISIBLE);
            progressVisible = true;
        }
    }


    public void hideProgress() {
        if ( progressView != null ) {
            progressView.setVisibility(View.GONE);
            progressVisible = false;
        }
    }


    /**
     * Returns true only while the tagged fragment exists and is visible. A fragment replaced by
     * later content but kept on the back stack counts as not shown.
     */
    protected boolean isImageFragmentShown() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("image_fragment");
        return fragment != null && fragment.isVisible();
    }


    public TabLayout getTabLayout() {
        return tabLayout;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is also passed to the Facebook session, after the framework has
        // handled it.
        FacebookSessionUtil.getOrCreateSession(this).onActivityResult(this, requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        if ( backPressEnabled ) {
            super.onBackPressed();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults are reset on every creation. getMivenoApplication then fills application, which
        // onStart and onResume need later.
        progressVisible = false;
        backPressEnabled = true;
        getMivenoApplication().onCreateActivity(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Removing the listener here means updateUi calls arrive only between onResume and
        // onPause.
        application.removeUpdateListener(this);
        application.onBackground();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // The update listener and the progress state are set up only when onResumeActivity returns
        // true.
        if ( application.onResumeActivity(this) ) {
            application.addUpdateListener(this);
            if ( application.hasPendingWork() ) {
                showProgress();
            }
            else {
                hideProgress();
            }
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        application.onForeground();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // The application's HTTP cache is flushed each time the activity leaves the screen.
        application.flushHttpCache();
    }


    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The progress view is searched only inside a Toolbar with id toolbar. If that id belongs
        // to any other view type, there is no support action bar and no progress view.
        View container = findViewById(R.id.toolbar);
        if ( container instanceof Toolbar) {
            toolbar = (Toolbar) container;
            setSupportActionBar(toolbar);
            progressView = container.findViewById(R.id.progress);
        }

        // Null when the layout has no tabs view. Callers of getTabLayout must allow for that.
        tabLayout = (TabLayout) findViewById(R.id.tabs);

        // hide tabs by default
        if ( tabLayout != null ) {
            tabLayout.setVisibility(View.GONE);
        }
    }


    @Override
    public void updateUi(int type, Object ... args) {
        // The type and args are not used. Every update only re-checks pending work.
        if ( application.hasPendingWork() ) {
            showProgress();
        }
        else {
            hideProgress();
        }
    }
}
