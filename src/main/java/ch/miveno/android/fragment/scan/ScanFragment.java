/*
 * Runs a QR-code scanning screen. The camera preview and a decoder pass decoded text to the app,
 * and app events arriving through updateUi either animate a card image, open a web page or record
 * an error. Scanning pauses while a card is shown or the manual code entry is open. It resumes
 * when the card animation ends or the entry closes. A card animation starts only after both the
 * image load has finished and a fixed delay has passed, which two flags and startCardAnimation
 * coordinate. The camera manager and decoder handler are built on resume and torn down on pause.
 */
package ch.miveno.android.fragment.scan;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.miveno.android.fragment.BaseFragment;
import ch.miveno.android.fragment.generic.WebViewFragment;
import ch.miveno.android.util.EnterKeyListener;
import ch.miveno.android.util.AppUtils;
import ch.miveno.android.view.img.NetworkImageView;
import ch.miveno.entities.ApiError;
import ch.miveno.entities.Card;
import ch.miveno.entities.Image;
import ch.miveno.entities.InstantPrizeCard;
import ch.miveno.mediamarkt.android.R;

import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureActivityHandler;
import com.google.zxing.client.android.DecodeFormatManager;
import com.google.zxing.client.android.ViewfinderView;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.client.android.camera.open.OpenCameraInterface;

import java.io.IOException;

import net.brineza.util.Utils;

public class ScanFragment extends BaseFragment {

    /**
     * Duration in milliseconds of each reversal of the background darkness transition, run when
     * the manual field gains or loses focus.
     */
    private static final int DARKNESS_TRANSITION_TIME = 300;

    /**
     * How long (in milliseconds) to wait for card data (milliseconds).
     */
    public static final int CARD_ANIM_DELAY_MILLIS = 1000;

    /**
     * Shows the scanned card; its load callbacks feed m_onImageListener, and it is hidden again
     * whenever scanning restarts.
     */
    private NetworkImageView m_cardImage;

    private ViewfinderView m_viewfinder;

    /**
     * Null between onPause and the next initCamera, so the other methods check for null before
     * using it.
     */
    private CameraManager m_camera;

    private ProgressBar m_progressBar;

    /**
     * Set by showCard to the animation it is given, and played once both gating flags are true.
     */
    private Animation m_startAnim;

    private Animation m_cardAnim;

    private Animation m_instantPrizeAnim;

    /**
     * Set when the surface is created and never cleared, so a later initCamera can use the
     * existing surface at once.
     */
    private boolean m_surfaceCreated;
    private SurfaceHolder.Callback m_surfaceCallback;

    /**
     * Non-null means the camera driver was opened and decoding set up; surfaceAvailable uses it as
     * the guard against doing this twice.
     */
    private CaptureActivityHandler m_captureActivityHandler;

    private View m_manualContainer;

    private EditText m_edit;

    private Animation m_manualAnimIn;

    private Animation m_manualAnimOut;

    /**
     * Together with m_waitOver, gates the card animation: both must be true, and whichever becomes
     * true last triggers it.
     */
    private boolean m_loadFinished;

    private boolean m_waitOver;

    private boolean m_isManualEntry;

    /**
     * Posted by showCard after CARD_ANIM_DELAY_MILLIS; marks the minimum wait as over and tries to
     * start the animation.
     */
    private final Runnable m_waitOverAction = new Runnable() {

        @Override
        public void run() {
            m_waitOver = true;
            startCardAnimation();
        }
    };

    /**
     * Shared by both card animations, so when either one ends the card is hidden and scanning
     * resumes.
     */
    private final Animation.AnimationListener m_animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(final Animation animation) {
        }

        @Override
        public void onAnimationRepeat(final Animation animation) {
        }

        @Override
        public void onAnimationEnd(final Animation animation) {
            startPreviewAndScan();
        }
    };

    /**
     * A failed load is treated like a finished one, so the animation, whose end resumes scanning,
     * is not left waiting.
     */
    private final NetworkImageView.ImageListener m_onImageListener = new NetworkImageView.ImageListener() {

        @Override
        public void onImageLoadingStarted() {
            m_progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onImageLoaded(final boolean imageWasCached) {
            m_loadFinished = true;
            startCardAnimation();
            m_progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onImageLoadingFailed() {
            m_loadFinished = true;
            startCardAnimation();
            m_progressBar.setVisibility(View.GONE);
        }
    };

    public ScanFragment() {
        super(R.layout.fragment_scan);
    }

    /**
     * Called from both the delay runnable and the image callbacks; only the later of the two
     * events finds both flags true. Example: the image loads after 400 ms, leaving loadFinished
     * true and waitOver false, so nothing plays; at 1000 ms the runnable sets waitOver and the
     * animation starts.
     */
    private void startCardAnimation() {
        if (m_waitOver && m_loadFinished) {
            m_cardImage.startAnimation(m_startAnim);
        }
    }

    /**
     * Stops the preview and decoding while the panel is open; exitManualInput restarts them after
     * its delay.
     */
    private void enterManualInput(final View container) {
        container.setVisibility(View.VISIBLE);
        container.setClickable(true);
        container.startAnimation(m_manualAnimIn);
        container.requestLayout();
        stopPreviewAndScan();

        application.showKeyboard(m_edit);
        m_edit.requestFocus();
        application.getTracker().sendScreenView("/scan/manual");
    }

    /**
     * Drops focus and hides the keyboard before the panel itself is animated out.
     */
    private void exitManualInput() {
        m_edit.clearFocus();
        application.hideKeyboard(m_edit);
        exitManualInput(m_manualContainer);
    }

    private void exitManualInput(final View container) {
        // Acts only while the panel is visible, so calls on a hidden panel do nothing.
        if (container.getVisibility() == View.VISIBLE) {
            container.startAnimation(m_manualAnimOut);
            container.setClickable(false);
            m_edit.setText("");

            // The panel stays visible for 300 ms so the out-animation can play; only then does
            // scanning resume and the panel become GONE.
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startPreviewAndScan();
                    container.setVisibility(View.GONE);
                }
            }, 300);
        }
    }

    /**
     * Runs on every resume, because onPause closes and nulls the camera manager. Each call replaces
     * the surface callback of the call before.
     */
    private void initCamera() {
        final SurfaceView surfaceView = (SurfaceView) getView().findViewById(R.id.camera_surface);

        if (m_camera == null) {
            m_camera = new CameraManager(getActivity());
        }
        m_viewfinder.setCameraManager(m_camera);

        final SurfaceHolder holder = surfaceView.getHolder();
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // When the surface already exists from an earlier resume, the camera is opened now instead
        // of waiting for a surface callback.
        if (m_surfaceCreated && holder.getSurface().isValid()) {
            surfaceAvailable(holder);
        }

        holder.removeCallback(m_surfaceCallback);
        holder.addCallback(m_surfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(final SurfaceHolder holder) {
                m_surfaceCreated = true;
            }

            @Override
            public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
                // Each surface change calls surfaceAvailable; its null-handler guard makes repeat
                // calls do nothing once the handler exists.
                surfaceAvailable(holder);
            }

            @Override
            public void surfaceDestroyed(final SurfaceHolder holder) {
            }
        });
    }

    /**
     * Shows the loading placeholder, then restarts the wait. Any pending runnable is removed
     * first, so the delay counts from this card. An empty image counts as already loaded, so the
     * animation starts as soon as the delay ends.
     */
    private void showCard(final Animation cardAnim, final Image image) {
        m_waitOver = false;
        m_cardImage.setVisibility(View.VISIBLE);
        m_cardImage.setImageResource(R.drawable.cardplaceholder_loading);
        m_startAnim = cardAnim;
        if (!image.isEmpty()) {
            m_loadFinished = false;
            m_cardImage.setImage(image);
        } else {
            m_loadFinished = true;
        }

        getView().removeCallbacks(m_waitOverAction);
        getView().postDelayed(m_waitOverAction, CARD_ANIM_DELAY_MILLIS);
    }

    private void startPreviewAndScan() {
        // Guarded by isAdded because it runs from delayed runnables and animation callbacks, which
        // may fire after the fragment has left its activity.
        if (isAdded()) {
            if (m_camera != null) {
                m_camera.startPreview();
            }

            if (m_captureActivityHandler != null) {
                m_captureActivityHandler.resumeDecode();
            }

            if (m_cardImage != null) {
                m_cardImage.setVisibility(View.GONE);
            }
        }
    }

    private void stopPreviewAndScan() {
        if (m_captureActivityHandler != null) {
            m_captureActivityHandler.pauseDecode();
        }

        if (m_camera != null) {
            m_camera.stopPreview();
        }
    }

    private void surfaceAvailable(final SurfaceHolder holder) {
        // Opens the camera and creates the decoder once per resume; a null handler is what marks
        // this as not yet done.
        if (m_captureActivityHandler == null && m_camera != null) {
            try {
                m_camera.openDriver(holder);
                AppUtils.setCameraDisplayOrientation((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE), OpenCameraInterface.getCameraId(), m_camera.getCamera());
                // Decoding is limited to QR code formats, with the viewfinder and camera manager
                // passed to the handler.
                m_captureActivityHandler = new CaptureActivityHandler(new CaptureActivityHandler.CaptureUi() {
                    @Override
                    public ViewfinderView getViewfinderView() {
                        return m_viewfinder;
                    }

                    @Override
                    public boolean handleDecode(final Result rawResult, final Bitmap barcode, final float scaleFactor) {
                        // The decoded text goes to the app. The result is handled outside this
                        // fragment, and is tracked as a scan.
                        m_isManualEntry = false;
                        application.handleQrCode(rawResult.getText());
                        return false;
                    }
                }, getActivity(), DecodeFormatManager.QR_CODE_FORMATS, null, null, m_camera);
            } catch (final IOException | RuntimeException ioe) {
                Log.e(LOG_TAG, "could not open camera", ioe);
            }

            m_camera.startPreview();
        }
    }

    @Override
    public void onPause() {
        // Stops the decoder before closing the driver, and nulls both so the next onResume builds
        // them anew.
        super.onPause();
        if (m_captureActivityHandler != null) {
            m_captureActivityHandler.quitSynchronously();
            m_captureActivityHandler = null;
        }

        if (m_camera != null) {
            m_camera.closeDriver();
            m_camera = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        initCamera();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The counter of cards from scanned codes is reset each time the screen starts.
        application.resetCardCount(false);
        application.getTracker().sendScreenView("/scan");
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set by a manual submission and reset here and by each camera scan.
        m_isManualEntry = false;
        final View manualButton = view.findViewById(R.id.action_redeem_code);
        // The background drawable must be a TransitionDrawable, or this cast throws.
        final TransitionDrawable darkness = (TransitionDrawable) ((ImageView) view.findViewById(R.id.background)).getDrawable();
        m_cardImage = (NetworkImageView) view.findViewById(R.id.card_image);
        m_cardImage.setOnImageListener(m_onImageListener);
        m_manualContainer = view.findViewById(R.id.manual_input);
        m_edit = (EditText) view.findViewById(R.id.edit_text);

        final Resources resources = getResources();
        // One duration from resources is applied to both card animations.
        final int cardDurationMs = resources.getInteger(R.integer.card_to_drawer_animation_duration_ms);

        m_cardAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.card_scanned);
        m_cardAnim.setAnimationListener(m_animationListener);
        m_cardAnim.setDuration(cardDurationMs);

        m_instantPrizeAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.instant_price_card_scanned);
        m_instantPrizeAnim.setAnimationListener(m_animationListener);
        m_instantPrizeAnim.setDuration(cardDurationMs);

        // Both manual panel animations share one duration from resources.
        final int manualDurationMs = resources.getInteger(R.integer.scan_manual_input_animation_duration);
        m_manualAnimIn = AnimationUtils.loadAnimation(getActivity(), R.anim.card_manual_input_in);
        m_manualAnimIn.setDuration(manualDurationMs);
        m_manualAnimOut = AnimationUtils.loadAnimation(getActivity(), R.anim.card_manual_input_out);
        m_manualAnimOut.setDuration(manualDurationMs);

        m_progressBar = (ProgressBar) view.findViewById(R.id.progress);

        m_viewfinder = (ViewfinderView) view.findViewById(R.id.viewfinder_view);

        manualButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                enterManualInput(m_manualContainer);
            }
        });

        m_edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                // Each focus change reverses the transition, so the background toggles between its
                // two layers as the field gains and loses focus.
                if (darkness != null) {
                   darkness.reverseTransition(DARKNESS_TRANSITION_TIME);
                }

                if (hasFocus) {
                    enterManualInput(m_manualContainer);
                } else {
                    exitManualInput(m_manualContainer);
                }
            }
        });

        m_edit.setOnEditorActionListener(new EnterKeyListener() {
            @Override
            protected void onEnterPressed(final TextView v, final CharSequence text) {
                // Spaces are removed before the blank check, so input of only spaces becomes an
                // empty string. Example: "AB 12" is sent as "AB12".
                final String barcode = text.toString().replace(" ", "");
                if (!Utils.isEmpty(barcode)) {
                    // Marks the following result events as manual, so the tracker labels them
                    // CodeManualEntry instead of CodeScan.
                    m_isManualEntry = true;
                    application.getApiClient().redeemCode(barcode);
                    exitManualInput();
                }
            }
        });

        // Letters are forced to upper case and input is capped at 17 characters; the cap counts
        // spaces, which are stripped only on submit.
        m_edit.setFilters(new InputFilter[]{ new InputFilter.AllCaps(), new InputFilter.LengthFilter(17) });

        // tapping the camera area closes an empty manual input
        view.findViewById(R.id.camera_surface).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (Utils.isEmpty(m_edit.getText())) {
                    exitManualInput();
                }
            }
        });
    }

    @Override
    public void updateUi(final int eventType, final Object... args) {
        // Unmatched events go straight to the base class; matched ones also reach it after being
        // handled here.
        switch (eventType) {
            case 59409:
                // Resumes preview and decoding, and hides any card still shown.
                startPreviewAndScan();
                break;

            case 46944:
                // The tracker label carries the card's deal id; the card image then animates, and
                // the end of that animation resumes scanning.
                final Card card = (Card) args[0];
                application.getTracker().sendEvent("cards", m_isManualEntry ? "CodeManualEntry" : "CodeScan", "deal" + card.getDealServerId());
                showCard(m_cardAnim, application.getDataStore().getCardImage(card));
                break;

            case 46945:
                final InstantPrizeCard instantPrizeCard = (InstantPrizeCard) args[0];
                application.getTracker().sendEvent("cards", m_isManualEntry ? "CodeManualEntry" : "CodeScan", "instantPrize" + instantPrizeCard.getServerId());
                // Instant-prize results open a web page on the back stack instead of animating a
                // card.
                getBaseActivity().addFragmentToBackStackWithTitleRes(WebViewFragment.instantiate(instantPrizeCard.getWebviewUrl()), R.string.title_instant_prize, null).commit();
                break;

            case 46957:
                final ApiError ae = (ApiError) args[0];
                // Reports the API error code when it is positive, otherwise the HTTP code.
                // Example: errorCode 0 with HTTP 500 gives "error500".
                application.getTracker().sendEvent("cards", m_isManualEntry ? "CodeManualEntry" : "CodeScan", "error" + (ae.getErrorCode() > 0 ? ae.getErrorCode() : ae.getHttpCode()));
                break;
        }

        super.updateUi(eventType, args);
    }
}
