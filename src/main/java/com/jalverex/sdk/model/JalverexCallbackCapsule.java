/*
 * Pairs a callback object with its owner in two untyped, mutable public fields.
 */
package com.jalverex.sdk.model;

public class JalverexCallbackCapsule {
    public Object callback;
    public Object owner;

    public JalverexCallbackCapsule(Object callback, Object owner) {
        this.callback = callback;
        this.owner = owner;
    }
}
