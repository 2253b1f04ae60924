package com.fenvotia.db.beans;

/**
 * Plain holder for one operating unit: its row key, its name and its status ("A" active).
 */
public class VstUOperativa {
    private int idReg;
    private String unidad;
    private String estatus;

    public VstUOperativa() {
    }

    public int getIdReg() {
        return idReg;
    }

    public void setIdReg(int idReg) {
        this.idReg = idReg;
    }

    public String getUnidad() {
        return unidad;
    }

    public void setUnidad(String unidad) {
        this.unidad = unidad;
    }

    public String getEstatus() {
        return estatus;
    }

    public void setEstatus(String estatus) {
        this.estatus = estatus;
    }
}
