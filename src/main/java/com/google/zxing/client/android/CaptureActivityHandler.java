package com.google.zxing.client.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

/**
 * Runs the scan: asks the camera for one preview frame at a time, decodes it with ZXing on a
 * thread of its own, and hands a found code to the {@link CaptureUi} on the main thread. Decoding
 * starts at once; after a code it goes on or pauses as the UI answers, and pauseDecode() and
 * resumeDecode() stop and start it.
 */
public final class CaptureActivityHandler extends Handler {

    /** The screen that shows the scan. Called on the main thread. */
    public interface CaptureUi {

        ViewfinderView getViewfinderView();

        /**
         * A code was found.
         *
         * @param rawResult   the decoded code
         * @param barcode     a greyscale picture of the frame it was found in, at half size
         * @param scaleFactor the size of that picture to the frame's
         * @return true to go on decoding at once, false to pause until {@link #resumeDecode()}
         */
        boolean handleDecode(Result rawResult, Bitmap barcode, float scaleFactor);
    }

    private static final int DECODE = 1;

    private static final int DECODE_SUCCEEDED = 2;

    private static final int DECODE_FAILED = 3;

    private enum State { DECODING, PAUSED, DONE }

    private final CaptureUi ui;

    private final CameraManager cameraManager;

    private final MultiFormatReader reader = new MultiFormatReader();

    private final HandlerThread decodeThread = new HandlerThread("decode");

    private final Handler decodeHandler;

    private State state = State.PAUSED;

    /** A frame is asked for and its decode result has not come back yet. */
    private boolean frameRequested;

    /**
     * @param decodeFormats the formats to look for
     * @param baseHints     further ZXing hints, or null
     * @param characterSet  the character set of the codes' text, or null to let ZXing guess
     */
    public CaptureActivityHandler(CaptureUi ui, Activity activity, Collection<BarcodeFormat> decodeFormats,
            Map<DecodeHintType, ?> baseHints, String characterSet, CameraManager cameraManager) {
        super(activity.getMainLooper());
        this.ui = ui;
        this.cameraManager = cameraManager;

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (baseHints != null) {
            hints.putAll(baseHints);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        reader.setHints(hints);

        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                decode((byte[]) message.obj, message.arg1, message.arg2);
                return true;
            }
        });
        resumeDecode();
    }

    /** On the decode thread: looks for a code in one frame and reports to the main thread. */
    private void decode(byte[] data, int width, int height) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        Result result = null;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException notFound) {
            // no code in this frame
        } finally {
            reader.reset();
        }
        if (result == null) {
            obtainMessage(DECODE_FAILED).sendToTarget();
            return;
        }
        int thumbnailWidth = source.getThumbnailWidth();
        Bitmap barcode = Bitmap.createBitmap(source.renderThumbnail(), 0, thumbnailWidth, thumbnailWidth,
                source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
        Bundle bundle = new Bundle();
        bundle.putParcelable("barcode", barcode);
        bundle.putFloat("scale", (float) thumbnailWidth / width);
        Message message = obtainMessage(DECODE_SUCCEEDED, result);
        message.setData(bundle);
        message.sendToTarget();
    }

    @Override
    public void handleMessage(Message message) {
        frameRequested = false;
        if (state != State.DECODING) {
            return;
        }
        if (message.what == DECODE_SUCCEEDED) {
            Bundle bundle = message.getData();
            if (!ui.handleDecode((Result) message.obj, (Bitmap) bundle.getParcelable("barcode"),
                    bundle.getFloat("scale"))) {
                state = State.PAUSED;
                return;
            }
        }
        requestFrame();
    }

    private void requestFrame() {
        if (!frameRequested) {
            frameRequested = true;
            cameraManager.requestPreviewFrame(decodeHandler, DECODE);
        }
    }

    /** Stops looking at frames; a code in a frame already taken is dropped. */
    public void pauseDecode() {
        if (state == State.DECODING) {
            state = State.PAUSED;
        }
    }

    /** Starts looking at frames again after a pause or a code. */
    public void resumeDecode() {
        if (state == State.PAUSED) {
            state = State.DECODING;
            ui.getViewfinderView().drawViewfinder();
            requestFrame();
        }
    }

    /** Ends the scan for good and waits for the decode thread to finish. */
    public void quitSynchronously() {
        state = State.DONE;
        decodeThread.quit();
        try {
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
    }
}
