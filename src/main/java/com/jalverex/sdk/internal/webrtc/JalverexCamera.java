/*
 * Holds one camera's identifier and whether it faces the front. Both values are public final
 * fields set once in the constructor, and the two getters simply return them.
 */
package com.jalverex.sdk.internal.webrtc;

public class JalverexCamera {
    public final String cameraId;
    public final boolean frontFacing;

    public JalverexCamera(String cameraId, boolean frontFacing) {
        this.cameraId = cameraId;
        this.frontFacing = frontFacing;
    }

    public String getCameraId() {
        return this.cameraId;
    }

    public boolean isFrontCamera() {
        return this.frontFacing;
    }
}
