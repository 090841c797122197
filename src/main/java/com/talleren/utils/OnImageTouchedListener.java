package com.talleren.utils;

/*
 * created to detect events on touch of an image
 */
public interface OnImageTouchedListener {
    /**
     * Takes no arguments, so implementers can't tell which image was touched.
     */
    void onImageTouched();
}
