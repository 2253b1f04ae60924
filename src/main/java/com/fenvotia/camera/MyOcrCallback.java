/*
 * Public callback interface whose one method receives a String named plate.
 */
package com.fenvotia.camera;

public interface MyOcrCallback {
    public void callbackOcr(String plate);
}
