/*
 * Shadows Camera and records, in static state shared by all cameras and threads, the flash mode of
 * every setParameters call that succeeds and how many cameras were released. Tests call clear
 * before a run, set broken to make every setParameters throw, and afterwards read torchCount and
 * leftOff.
 */
package com.evdelix.studio.torchfalsh;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Robolectric's camera, also recording every flash mode set on it and how many cameras were released.
 */
@Implements(Camera.class)
public class TorchRecorder extends ShadowCamera {
    static final List<String> flashModes = Collections.synchronizedList(new ArrayList<String>());
    static volatile int releases;
    /** When set, every flash mode change fails as on a faulty or busy camera. */
    static volatile boolean broken;

    @Implementation
    protected void setParameters(Camera.Parameters parameters) {
        // Throws before super, so the parameters are neither applied nor recorded.
        if (broken) {
            throw new RuntimeException("camera fault");
        }
        super.setParameters(parameters);
        // Recorded after super, so a failure there leaves no entry; a null flash mode is stored as
        // null.
        flashModes.add(parameters.getFlashMode());
    }

    /** Counts the first release of each camera only: a collected camera releases itself again. */
    @Implementation
    protected void release() {
        if (!isReleased()) {
            releases++;
        }
        super.release();
    }

    static void clear() {
        flashModes.clear();
        releases = 0;
        broken = false;
    }

    static int torchCount() {
        // Counts every torch setting, so [torch, off, torch] gives 2.
        return Collections.frequency(flashModes, Camera.Parameters.FLASH_MODE_TORCH);
    }

    /** The last flash mode set, if any, was off. */
    static boolean leftOff() {
        // An empty record counts as off; [torch, off] gives true and [off, torch] false.
        return flashModes.isEmpty() || Camera.Parameters.FLASH_MODE_OFF.equals(flashModes.get(flashModes.size() - 1));
    }
}
