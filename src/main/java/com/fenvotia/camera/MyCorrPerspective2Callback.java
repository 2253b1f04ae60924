/*
 * Public callback interface whose one method takes no arguments and returns nothing.
 */
package com.fenvotia.camera;

public interface MyCorrPerspective2Callback {
    public void callbackCorr2Pespective();
}
