/*
 * Context wrapper whose resources swap in a few drawables. The loading animation comes from the
 * application, and the platform overscroll glow and edge drawables are tinted with the app's main
 * color. The replacement Resources object is created once per wrapper on the first getResources
 * call. The tinted drawables are cached in static weak references shared by all wrappers and
 * reloaded after garbage collection clears them.
 */
package ch.miveno.android.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;

import ch.miveno.android.MivenoApplication;
import ch.miveno.mediamarkt.android.R;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class ThemedContextWrapper extends ContextWrapper {

    private final AppCompatActivity activity;
    private ThemedResources resources;
    private MivenoApplication application;

    public ThemedContextWrapper(AppCompatActivity activity, Context base) {
        super(base);
        this.activity = activity;
    }

    /**
     * Built without an activity, so getMivenoApplication returns this field directly.
     */
    public ThemedContextWrapper(MivenoApplication application, Context base) {
        super(base);
        this.activity = null;
        this.application = application;
    }

    private static boolean isCleared(Reference<?> ref) {
        return ref == null || ref.get() == null;
    }

    /**
     * With the activity constructor, the application is read from the activity on the first call
     * and then kept.
     */
    public MivenoApplication getMivenoApplication() {
        if (application == null) {
            application = (MivenoApplication) activity.getApplication();
        }

        return application;
    }

    @Override
    public Resources getResources() {
        if (resources == null) {
            resources = new ThemedResources(super.getResources());
        }
        return resources;
    }

    /**
     * Because these are static, all ThemedResources instances share one tinted drawable of each
     * kind. Because they are weak, memory pressure can drop them.
     */
    private static Reference<Drawable> overscrollGlowCache, overscrollEdgeCache;

    public class ThemedResources extends android.content.res.Resources {
        private Resources baseResources;

        public ThemedResources(Resources resources) {
            // Reusing the base's assets, metrics and configuration makes lookups resolve the same
            // resources as the wrapped object.
            super(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration());
            baseResources = resources;
        }

        /**
         * Returns cacheRef unchanged while it still holds a drawable. Otherwise it loads and tints
         * a new drawable and returns a new reference, which the caller must store.
         */
        private Reference<Drawable> getTintedDrawable(Reference<Drawable> cacheRef, int id) {
            if (isCleared(cacheRef)) {
                // super.getDrawable skips the override below, so loading does not loop back into
                // this method.
                Drawable drawable = super.getDrawable(id);

                drawable.setColorFilter(getColor(R.color.app_main_color), PorterDuff.Mode.SRC_ATOP);

                cacheRef = new WeakReference<>(drawable);
            }

            return cacheRef;
        }

        public Resources getBaseResources() {
            return baseResources;
        }

        @Override
        public Drawable getDrawable(int id) throws NotFoundException {
            if (id == R.drawable.loading_anim) {
                return getMivenoApplication().getLoadingAnimation();
            }

            // The platform ids are looked up by name on each call and compared with the requested
            // id.
            if (id == getIdentifier("overscroll_glow", "drawable", "android")) {
                overscrollGlowCache = getTintedDrawable(overscrollGlowCache, id);

                return overscrollGlowCache.get();
            }

            if (id == getIdentifier("overscroll_edge", "drawable", "android")) {
                overscrollEdgeCache = getTintedDrawable(overscrollEdgeCache, id);

                return overscrollEdgeCache.get();
            }

            return super.getDrawable(id);
        }
    }
}
