/*
 * Switches the camera torch through the deprecated Camera API. The open camera and its parameters
 * live in two static fields shared by both calls. A non-null camera is what isFlashLightOn reports
 * as on, and turnFlashLightOff works on the camera that turnFlashLightOn left in those fields.
 */
package com.belrolia.util;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

public class FlashUtil {
    public static boolean isFlashLightOn(Context context) {
        if (cam != null)
            return true;
        else
            return false;
    }

    /**
     * Set by turnFlashLightOn and cleared to null by a successful turnFlashLightOff.
     */
    public static Camera cam;
    public static Camera.Parameters p;

    @SuppressWarnings("deprecation")
    public static void turnFlashLightOff(Context context) {
        try {
            p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            cam.setParameters(p);
            cam.stopPreview();
            cam.release();
            cam = null;
            p = null;
        } catch (Throwable t) {
            // The retry repeats the shutdown without stopPreview; errors here are only logged.
            try {
                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                cam.setParameters(p);
                cam.release();
                cam = null;
                p = null;
            } catch (Throwable t2) {
                t2.printStackTrace();
            }
        }
    }

    @SuppressWarnings("deprecation")
    public static void turnFlashLightOn(Context context) {
        try {
            cam = Camera.open();
            p = cam.getParameters();
            p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            cam.setParameters(p);
            // The preview runs against a throwaway SurfaceTexture.
            cam.setPreviewTexture(new SurfaceTexture(0));
            cam.startPreview();
        } catch (Throwable t) {
            // The fallback reopens the camera and sets torch mode without starting a preview;
            // errors here are only logged.
            try {
                cam = Camera.open();
                p = cam.getParameters();
                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                cam.setParameters(p);
            } catch (Throwable t2) {
                t2.printStackTrace();
            }
        }
    }
}
