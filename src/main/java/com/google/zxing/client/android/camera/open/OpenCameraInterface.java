package com.google.zxing.client.android.camera.open;

import android.hardware.Camera;

/**
 * Picks and opens the camera that the scanner uses.
 */
public final class OpenCameraInterface {

    private OpenCameraInterface() {
    }

    /**
     * The id of the first camera that faces back, else of the first camera; -1 when the device
     * has none.
     */
    public static int getCameraId() {
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < count; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return id;
            }
        }
        return count > 0 ? 0 : -1;
    }

    /** Opens the camera of {@link #getCameraId()}; null when there is none. */
    public static Camera open() {
        int id = getCameraId();
        return id < 0 ? null : Camera.open(id);
    }
}
