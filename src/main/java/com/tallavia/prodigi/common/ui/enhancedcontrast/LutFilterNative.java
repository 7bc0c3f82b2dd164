/*
 * Declares one native static method that takes a source bitmap, a destination bitmap and an int
 * table, backed by the EnhancedContrast library loaded when the class initializes.
 */
package com.tallavia.prodigi.common.ui.enhancedcontrast;

import android.graphics.Bitmap;

public class LutFilterNative {
    public static native int directFilter(Bitmap source, Bitmap destination, int[] lut);

    static {
        System.loadLibrary("EnhancedContrast");
    }
}
