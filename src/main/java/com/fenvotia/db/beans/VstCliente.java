package com.fenvotia.db.beans;

import android.graphics.Bitmap;

/**
 * The signed-in client: the first visitor id after a reset of the local database and its logo
 * (null when it has none).
 */
public class VstCliente {
    private int iniTrans;
    private Bitmap logo;

    public VstCliente(int iniTrans, Bitmap logo) {
        this.iniTrans = iniTrans;
        this.logo = logo;
    }

    public int getIniTrans() {
        return iniTrans;
    }

    public Bitmap getLogo() {
        return logo;
    }
}
