/*
 * Mutable string written by the title bar show and hide calls and read by others; it starts at
 * none and is not synchronized.
 */
package com.lantalio.atom.browser.common.utils;

/**
 * State of a title bar animation: none, willShow, show, willHide or hide.
 */
public class AnimationStatus {
    private String status = "none";

    public String get() {
        return status;
    }

    public void set(String status) {
        this.status = status;
    }
}
