package ch.miveno.android.view.img;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import ch.miveno.android.AppResources;
import ch.miveno.android.MivenoApplication;
import ch.miveno.android.util.AppUtils;
import ch.miveno.entities.Image;
import ch.miveno.mediamarkt.android.R;

import com.makeramen.roundedimageview.RoundedImageView;

import net.brineza.util.UiUpdateListener;

/**
 * Shows an image by url through the application's cache and update events. Falls back to a default
 * resource while loading or after a failure.
 */
public class NetworkImageView extends RoundedImageView {
	
	/**
	 * This listener provides some callback to report to the application what happens with loading
	 * the set image.
	 */
	public interface ImageListener {
		/**
		 * This is called if loading an image from the internet started, means there was no cached
		 * bitmap of the wanted imageUrl.
		 */
		void onImageLoadingStarted();
		
		/**
		 * Called when the image was drawn finally. This involves that there was cached data or 
		 * loading was successful.
		 * 
		 * @param fromInternet	A flag telling if the data was fetched from the internet in the 
		 * 						moment or it was earlier available. Use this to decide when you
		 * 						start an animation.
		 */
		void onImageLoaded(boolean fromInternet);
		
		/**
		 * Called if loading the requested image failed. Introduced for the error cases.
		 */
		void onImageLoadingFailed();
	}
	
	/**
	 * You can provide a bitmap modification action e.g. to process the incoming picture
	 */
	public interface BitmapProcessor {
		/**
		 * Takes the input and returns the output bitmap which will be shown.<br/>
		 * 
		 * @param input	The image which was loaded.
		 * @return		The image which will be shown.
		 */
		Bitmap run(Bitmap input);
	}
	
	/** Generic configuration per application */
	private MivenoApplication app;

	/** Action that can alter the bitmap after it was loaded from disk or network */
	private BitmapProcessor bitmapProcessor;

	/** 
	 * The image url of the image to be shown on this view. Needed to specify which 
	 * update is meant
	 */
	private String imageUrl;
	
	/**
	 * The image shown if loading the image failed
	 */
	private int defaultImageId;
	
	/** Callback for informing about the image loading status */
	@Nullable
	private ImageListener imageListener;

	/** Tells if we deal with tablet adjustments that need detection */
	private boolean tabletLayout = false;

	/** ASCENDING order of dpis to break - must be 3 elements */
	private final static int[] DPI_BREAKS = new int[] { 
		DisplayMetrics.DENSITY_MEDIUM,
		DisplayMetrics.DENSITY_HIGH,
		DisplayMetrics.DENSITY_XHIGH
	};

	/** ASCENDING order of dpis to break for smaller tablets */
	private final static int[] DPI_BREAKS_SMALL = new int[] { 
		DisplayMetrics.DENSITY_LOW,
		DisplayMetrics.DENSITY_MEDIUM,
		DisplayMetrics.DENSITY_HIGH
	};

	/** Largest ASCENDING order of dpis to break for tablet */
	private final static int[] DPI_BREAKS_LARGE = new int[] { 
		0,
		DisplayMetrics.DENSITY_LOW,
		DisplayMetrics.DENSITY_MEDIUM
	};
	
	/**
	 * Catches the image updates of the application.
	 */
	private final UiUpdateListener updateListener = new UiUpdateListener() {
		
		@Override
		public void updateUi(int id, Object... data) {
			// data[0] carries the bitmap and data[1] the url. Events for any other url are
			// ignored, so a view whose url changed meanwhile keeps its new image.
			if (data.length >= 2 && (AppUtils.equalsSafe(data[1], imageUrl))) {
				// image loaded
				if (id == 46858) {
					// A null bitmap shows the default image and sends no loaded callback.
					if (applyBitmap((Bitmap) data[0])) {
						notifyLoaded(true);
					}

				// image loading failed
				} else if (id == 46859) {
					showDefaultImage();

					if (imageListener != null) {
						imageListener.onImageLoadingFailed();
					}
				}
			}
			
			// image removed
			if (id == 59457 && AppUtils.equalsSafe(imageUrl, data[0])) {
				// For this event the url is in data[0].
				showDefaultImage();
			}
		};
	};
	
	// Constructors //

	public NetworkImageView(Context context) {
		super(context);
		
		initApp(context);
	}

	public NetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initAttributes(context, attrs);
	}

	public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initAttributes(context, attrs);
	}

	// Methods //
	
	/// Private ///
	
	/**
	 * Forces reloading of the image.
	 */
	private void refresh() {
		// false marks a cache hit. Network loads report true from updateListener instead.
		if (loadImage()) {
            // image was found in the cache, so notify
            notifyLoaded(false);
        }
	}
	
	/**
	 * Initializes the application by getting it
	 * 
	 * @param context	The context to use for retrieval
	 */
	private void initApp(Context context) {
		setApp(AppUtils.getMivenoApplication(context));
	}
	
	/**
	 * Initializes the XML attributes set in the current instance
	 * 
	 * @param context	The context to use for retrieval
	 * @param attrs		The XML attributes to evaluate
	 */
	private void initAttributes(Context context, AttributeSet attrs) {
		// initialize the border to transparent
		setBorderColor(getResources().getColor(R.color.transparent));
		
		// The app must be set before setImageUrl below, because the resulting refresh needs it for
		// the cache lookup.
		initApp(context);

		TypedArray a = context.obtainStyledAttributes(attrs, AppResources.Styleables.NetworkImageView);
		
		if (a != null) {
			// 0 when unset, meaning no default image.
			defaultImageId = a.getResourceId(1, 0);

			// check for tablet adjustments
			tabletLayout = a.getBoolean(2, tabletLayout);
			
			// use the default image or none, until a cached image is applied here
			showDefaultImage();

			setImageUrl(a.getString(0));

			a.recycle();
		}
	}
	
	/**
	 * Notifies a given listener with the status.
	 * 
	 * @param animate	<code>true</code> if the image was just loaded, <code>false</code> if it
	 * 					came from the cache.
	 * @see				#setOnImageListener(ImageListener)
	 */
	private void notifyLoaded(boolean animate) {
		if (imageListener != null) {
			imageListener.onImageLoaded(animate);
		}
	}
	
	/**
	 * Shows the given bitmap on the image view.
	 * 
	 * @param bitmap	The bitmap to show, <code>null</code> shows the default image.
	 * @return			<code>true</code> if applying the bitmap was successful.
	 */
	private boolean applyBitmap(@Nullable Bitmap bitmap) {
		if (bitmap != null) {
			setImageBitmap(bitmapProcessor != null ? bitmapProcessor.run(bitmap) : bitmap);
			
			return true;
		
		} else {
			showDefaultImage();
			
			return false;
		}
	}
	
	/**
	 * Loads the image inside the ImageView. We have three different situations to consider:<br/>
	 * 
	 * <ul>
	 * <li>The image url wasn't yet set, meaning we dont' need to do anything, as we can't even show
	 * 	   anything.
	 * 	   <strong>Return false in this case</strong></li>
	 * <li>The image is cached, we just apply it. <strong>Return true if it was applied</strong></li>
	 * <li>The image isn't cached yet, we load it asynchronously and apply it on loading-callback.
	 * <strong>Return false in this case</strong></li>
	 * </ul>
	 * 
	 * @return	<code>true</code> only if a cached image was applied.
	 */
	private boolean loadImage() {
		// Without app or url nothing is loaded, and only the default image is shown.
		if (app != null && imageUrl != null) {
			if (app.isCached(imageUrl)) {
				// A cached entry whose bitmap comes back null shows the default image and returns
				// false, so no loaded callback follows.
				return applyBitmap(app.getCachedBitmap(imageUrl));
				
			} else {
				// The result arrives only through updateListener, so the view must be registered
				// with the app to show it.
				app.preloadImage(imageUrl);
				
				if (imageListener != null) {
					imageListener.onImageLoadingStarted();
				}
			}
		}
		
		// show the default image until the image is available
		showDefaultImage();
		
		return false;
	}
	
	/**
	 * Shows the default image in the view if such a resource was set.
	 */
	private void showDefaultImage() {
		// Ids of 0 or below leave the current drawable untouched.
		if (defaultImageId > 0) {
			setImageResource(defaultImageId);
		}
	}
	
	/// Override ///
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		if (app != null) {
			// Registration follows the window, so detached views receive no image events.
			app.addUpdateListener(updateListener);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		if (app != null) {
			app.removeUpdateListener(updateListener);
		}
	}
	
	/// Public ///

	/**
	 * Adds the application to the view, e.g. because the view wasn't used inside an activity in 
	 * inflating an XML but was added programmatically.<br/>
	 * The update listener will be added automatically to ensure being notified on new content.
	 * 
	 * @param app	A not null app which was used to run this application.
	 */
	public void setApp(MivenoApplication app) {
		// Registers only for a new non-null app. Passing null or the same app does nothing.
		if (app != this.app && app != null) {
			this.app = app;
			this.app.addUpdateListener(updateListener);
		}
	}	


	/**
	 * Displays the given resourceId as fallback image for the view.
	 * 
	 * @param resourceId	A fitting drawable used for displaying in the operational time of the app.
	 */
	public void setDefaultImageId(int resourceId) {
		this.defaultImageId = resourceId;
	}

	/**
	 * Sets the right image url for the given image and current density, granularity depends on 
	 * {@link #tabletLayout}.
	 * 
	 * @param image	A non-null image.
	 */
	public void setImage(Image image) {
		// load target dpi of image based on device screen size and available breaks
		DisplayMetrics metrics = app.getResources().getDisplayMetrics();
		// read density of the device
		int dpi = metrics.densityDpi;
		// available width in dp
		float dp = Math.min(metrics.widthPixels, metrics.heightPixels) * 160.0F / dpi;

		// source dp breaks
		int[] breaks = DPI_BREAKS;

		// Requires app set and image non-null. dp is the shorter screen side, e.g. 1080 px at 480
		// dpi gives 1080*160/480 = 360 dp.
		if (tabletLayout) {
			// we have a tablet layout, so adjust breaks
			if (dp >= 720.f) {
				// From 720 dp the breaks become 0/120/160. E.g. 1536 px at 240 dpi is 1024 dp and
				// picks the xxhdpi url where default breaks would pick hdpi.
				breaks = DPI_BREAKS_LARGE;

			} else if (dp >= 600.f) {
				// From 600 dp the breaks become 120/160/240. E.g. 200 dpi picks xhdpi instead of
				// hdpi.
				breaks = DPI_BREAKS_SMALL;
			}
		}

		// load the right image url based on dpi
		setImageUrl(dpi <= breaks[0] ?
				image.getUrlMdpi() :
				dpi <= breaks[1] ?
                        image.getUrlHdpi() :
                        dpi <= breaks[2] ?
                                image.getUrlXhdpi() :
						image.getUrlXxhdpi()
		);
	}

	/**
	 * Adds a bitmap loading listener that can modify the image before assigning it to the control.
	 * 
	 * @param loader	An action that gets executed before a new bitmap is shown.
	 */
	public void setImageLoadAction(BitmapProcessor loader) {
		// The processor runs on every non-null bitmap applied, cached or freshly loaded.
		bitmapProcessor = loader;
	}
	
	/**
	 * Sets the image url for the image. Use {@link #setOnImageListener(ImageListener)} to be 
	 * informed when the image was set.
	 * 
	 * @param imageUrl	The url to be displayed.
	 */
	public void setImageUrl(String imageUrl) {
		// Loads immediately. A cached image is shown and reported before this returns.
		this.imageUrl = imageUrl;
		
		refresh();
	}
	
	/**
	 * Adds the given ImageListener to the view to provide callbacks for image loading.
	 * 
	 * @param listener	A listener receiving callbacks, can be <code>null</code>.
	 */
	public void setOnImageListener(@Nullable ImageListener listener) {
		imageListener = listener;
	}
}
