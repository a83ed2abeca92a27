/*
 * Looks up camera2 devices by lens direction through the system CameraManager and reports whether
 * they exist and whether they have a flash. No state is kept between calls: each query goes back
 * to findCameraId or to the camera characteristics. A lookup error is printed and reported as no
 * match rather than thrown.
 */
package com.zalsara.MultiPresenter.Application.Contents.SelectMedia.Camera;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

public class CameraUtils {
    /**
     * Returns the first camera id whose LENS_FACING equals lensFacing. It returns null when none
     * match or the camera service throws.
     */
    public static String findCameraId(Context context, int lensFacing) {
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            // The scan walks getCameraIdList in order and stops at the first hit, so on a device
            // with two back lenses only the first listed one is ever chosen.
            for (String cameraId : cameraManager.getCameraIdList()) {
                CameraCharacteristics chars = cameraManager.getCameraCharacteristics(cameraId);
                int facing = chars.get(CameraCharacteristics.LENS_FACING);
                if (facing == lensFacing) {
                    return cameraId;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static int getBackFacing() {
        return CameraCharacteristics.LENS_FACING_BACK;
    }

    public static int getFrontFacing() {
        return CameraCharacteristics.LENS_FACING_FRONT;
    }

    public static boolean hasBackCamera(Context context) {
        return (CameraUtils.findCameraId(context, CameraUtils.getBackFacing()) != null);
    }

    /**
     * findCameraId turns a CameraAccessException into null, so a failed query here reads the same
     * as a missing camera.
     */
    public static boolean hasCamera(Context context, int facing) {
        return (CameraUtils.findCameraId(context, facing) != null);
    }

    /**
     * Returns false when the characteristics cannot be read.
     */
    public static boolean hasFlashUnit(Context context, String cameraId) {
        CameraManager camManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            CameraCharacteristics cameraCharacteristics = camManager.getCameraCharacteristics(cameraId);
            return (boolean) cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        }
        catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean hasFrontCamera(Context context) {
        return (CameraUtils.findCameraId(context, CameraUtils.getFrontFacing()) != null);
    }

    /**
     * -1, used when no camera exists, counts as not front facing.
     */
    public static boolean isFrontFacing(int facing) {
        // Compares against the framework constant, so a stored preference value can be passed
        // directly, as the fragment's onCreate does.
        return (facing == CameraUtils.getFrontFacing());
    }
}
