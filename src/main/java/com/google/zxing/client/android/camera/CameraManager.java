package com.google.zxing.client.android.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.google.zxing.client.android.camera.open.OpenCameraInterface;

import java.io.IOException;

/**
 * Opens the camera, runs its preview on a surface and hands single preview frames to the decoder.
 */
public final class CameraManager {

    private Camera camera;

    private boolean previewing;

    private int previewWidth;

    private int previewHeight;

    /** The context is the activity that shows the preview; the camera needs nothing from it. */
    public CameraManager(Context context) {
    }

    /**
     * Opens the camera, if it is not open yet, and shows its preview on the holder's surface.
     *
     * @throws IOException when the device has no camera or the surface can't take the preview
     */
    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            Camera opened = OpenCameraInterface.open();
            if (opened == null) {
                throw new IOException("no camera");
            }
            camera = opened;
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;
        }
        camera.setPreviewDisplay(holder);
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
            previewing = false;
        }
    }

    /** The open camera, or null. */
    public synchronized Camera getCamera() {
        return camera;
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * Sends the next preview frame to the handler as a message {@code what} with the frame's
     * bytes (YUV NV21) as obj, and its width and height as arg1 and arg2. A frame already asked
     * for and not yet delivered is asked for only once.
     */
    public synchronized void requestPreviewFrame(final Handler handler, final int what) {
        if (camera != null) {
            final int width = previewWidth;
            final int height = previewHeight;
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera frameCamera) {
                    handler.obtainMessage(what, width, height, data).sendToTarget();
                }
            });
        }
    }
}
