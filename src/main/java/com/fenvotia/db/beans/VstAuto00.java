/*
 * Holds one record as plain mutable fields with getters and setters: text fields such as placa,
 * marca, mod and color, the counts numPers and numPersSitio, lat and lng, sync and status data,
 * three ids, and up to three photos. Each photo is kept as a Bitmap, a base64 string and a URL.
 * Every field starts null and changes only through its own setter, with no validation or link
 * between fields. getIdSync is the one derived value, choosing which of two ids identifies the
 * record. BajaDialogFragment builds one with only its id set, to look up the records tied to it.
 */
package com.fenvotia.db.beans;

import android.graphics.Bitmap;

public class VstAuto00 {
    /**
     * status, fechaBaja and userBaja are free text with no format enforced here; fecha below is
     * likewise a plain string.
     */
    private String status;
    private String fechaBaja;
    private String userBaja;


    private String numGafete;

    /**
     * Leaves every field null, because all fields are object or boxed types, so callers must set
     * each value they later read or unbox.
     */
    public VstAuto00() {
    }

    /**
     * Returns idRegAlta when it is set and non-zero, otherwise the local id. For example, idRegAlta
     * 0 or null and id 15 give 15, while idRegAlta 42 gives 42 whatever id holds. The result is
     * null when idRegAlta is 0 or null and id was never set.
     */
    public Integer getIdSync(){
        // The null test has to come first: comparing a null Integer with 0 unboxes it and would
        // throw NullPointerException, and || stops before that comparison runs.
        if(getIdRegAlta()==null || getIdRegAlta()==0)
            return id;
        else
            return getIdRegAlta();
    }

    /**
     * Each photo slot has three independent forms, Bitmap, base64 text and URL; setting one does
     * not fill or clear the others, so callers must keep them in step.
     */
    private Bitmap bitmapFoto, bitmapFoto2, bitmapFoto3;
    private String  base64Foto,  base64Foto2, base64Foto3;

    private String sync;
    private String fecha;
    /**
     * Coordinates are kept as strings exactly as given, with no parsing or range check.
     */
    private String lat,lng;
    /**
     * Boxed Integer ids, so each may be null until set; getIdSync depends on this for idRegAlta
     * and returns id as it is, null included.
     */
    private Integer id, idReg, idRegAlta;

    private String placa;
    private String marca;
    private String mod;
    private String color;
    /**
     * Boxed counts: null means not set, which is distinct from 0, and unboxing an unset value
     * throws.
     */
    private Integer numPers;
    private Integer numPersSitio;

    private String urlFoto, urlFoto2, urlFoto3;
    private String user;

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public Integer getIdRegAlta() {
        return idRegAlta;
    }

    public void setIdRegAlta(Integer idRegAlta) {
        this.idRegAlta = idRegAlta;
    }

    public String getSync() {
        return sync;
    }

    public void setSync(String sync) {
        this.sync = sync;
    }

    public String getNumGafete() {
        return numGafete;
    }

    public void setNumGafete(String numGafete) {
        this.numGafete = numGafete;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getIdReg() {
        return idReg;
    }

    public void setIdReg(Integer idReg) {
        this.idReg = idReg;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getUserBaja() {
        return userBaja;
    }

    public void setUserBaja(String userBaja) {
        this.userBaja = userBaja;
    }

    public String getPlaca() {
        return placa;
    }

    public void setPlaca(String placa) {
        this.placa = placa;
    }

    public String getMarca() {
        return marca;
    }

    public void setMarca(String marca) {
        this.marca = marca;
    }

    public String getMod() {
        return mod;
    }

    public void setMod(String mod) {
        this.mod = mod;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public Integer getNumPers() {
        return numPers;
    }

    public void setNumPers(Integer numPers) {
        this.numPers = numPers;
    }

    public Integer getNumPersSitio() {
        return numPersSitio;
    }

    public void setNumPersSitio(Integer numPersSitio) {
        this.numPersSitio = numPersSitio;
    }

    public String getUrlFoto() {
        return urlFoto;
    }

    public void setUrlFoto(String urlFoto) {
        this.urlFoto = urlFoto;
    }

    public Bitmap getBitmapFoto() { return bitmapFoto; }

    public void setBitmapFoto(Bitmap bitmapFoto) { this.bitmapFoto = bitmapFoto; }

    public String getBase64Foto() { return base64Foto; }

    public void setBase64Foto(String base64Foto) { this.base64Foto = base64Foto; }

    public String getUrlFoto2() { return urlFoto2; }

    public void setUrlFoto2(String urlFoto2) { this.urlFoto2 = urlFoto2; }

    public Bitmap getBitmapFoto2() { return bitmapFoto2; }

    public void setBitmapFoto2(Bitmap bitmapFoto2) { this.bitmapFoto2 = bitmapFoto2; }

    public String getBase64Foto2() { return base64Foto2; }

    public void setBase64Foto2(String base64Foto2) { this.base64Foto2 = base64Foto2; }

    public String getBase64Foto3() { return base64Foto3; }

    public void setBase64Foto3(String base64Foto3) { this.base64Foto3 = base64Foto3; }

    public String getUrlFoto3() { return urlFoto3; }

    public void setUrlFoto3(String urlFoto3) { this.urlFoto3 = urlFoto3; }

    public Bitmap getBitmapFoto3() { return bitmapFoto3; }

    public void setBitmapFoto3(Bitmap bitmapFoto3) { this.bitmapFoto3 = bitmapFoto3; }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getFechaBaja() {
        return fechaBaja;
    }

    public void setFechaBaja(String fechaBaja) {
        this.fechaBaja = fechaBaja;
    }

}
