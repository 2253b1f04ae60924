/*
 * Holds one person record as mutable fields with getters and setters: text fields, identification
 * data, up to three photos as Bitmap, enc64 text and URL, an audio clip as enc64 text and URL,
 * device details, position, sync and status data, and ids including idAuto. BajaDialogFragment
 * reads several of these to fill its dialog arguments, and it returns the whole object to the
 * activity on confirmation. Unlike VstAuto00, idReg, idRegAlta and idAuto are primitive int behind
 * Integer accessors, so they default to 0 and never read back as null. getIdSync picks between
 * idRegAlta and id.
 */
package com.fenvotia.db.beans;

import android.graphics.Bitmap;

public class VstPro00 {
    private String status;
    private String fechaBaja;
    private String userBaja;
    private String sync;

    private Bitmap bitmapFoto, bitmapFoto2, bitmapFoto3;
    private String enc64Foto,enc64Foto2,enc64Foto3;

    private String fecha;
    private String lat,lng;
    /**
     * id stays a boxed Integer and may be null. BajaDialogFragment.newInstance passes it to
     * putInt, which unboxes it, so the id must be set before that call.
     */
    private Integer id;
    /**
     * Primitive fields: they start at 0, and passing null to setIdReg or setIdRegAlta throws
     * NullPointerException when the Integer is unboxed on assignment.
     */
    private int idReg, idRegAlta;


    private String nombre;
    private String empresa;
    private String asunto;
    private String visita;
    private String area;
    /**
     * The dialog treats the first character of gafete as a marker (E selects the occupant list)
     * and shows the rest as the id, so a value shown there needs at least one character.
     */
    private String gafete;


    private String urlFoto, urlFoto2,urlFoto3;


    private String tipoIdent;
    private String numIne;
    private String tipoIne;
    private String mail;
    private String ocr;
    /**
     * When non-null, only its first character reaches the dialog's status text, so it must then be
     * non-empty.
     */
    private String sexo;
    /**
     * The dialog maps 2 and 3 to labels and shows any other value unchanged; it switches on this
     * string, so it must not be null for records listed there.
     */
    private String tipo;
    /**
     * The dialog hands urlAudio to MediaPlayer.setDataSource, so it must be a path the player can
     * open; a null value turns off playback there.
     */
    private String enc64Audio, urlAudio;

    private String deviceName;
    private String deviceSerial;

    /**
     * Same int-behind-Integer pattern as idRegAlta: getIdAuto returns 0 when unset, and
     * setIdAuto(null) throws on unboxing.
     */
    private int idAuto;
    private String usb;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public String getUsb() {
        return usb;
    }

    public void setUsb(String usb) {
        this.usb = usb;
    }

    public String getUrlAudio() {
        return urlAudio;
    }

    public void setUrlAudio(String urlAudio) {
        this.urlAudio = urlAudio;
    }

    public String getEnc64Audio() {
        return enc64Audio;
    }

    public void setEnc64Audio(String enc64Audio) {
        this.enc64Audio = enc64Audio;
    }

    public String getNumIne() {
        return numIne;
    }

    public void setNumIne(String numIne) {
        this.numIne = numIne;
    }

    public String getTipoIne() {
        return tipoIne;
    }

    public void setTipoIne(String tipoIne) {
        this.tipoIne = tipoIne;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getOcr() {
        return ocr;
    }

    public void setOcr(String ocr) {
        this.ocr = ocr;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    /**
     * getIdRegAlta autoboxes an int, so it is never null and 0 alone counts as unset. For example,
     * idRegAlta 0 with id 7 gives 7, idRegAlta 42 gives 42, and idRegAlta 0 with id unset gives
     * null.
     */
    public Integer getIdSync(){
        if(getIdRegAlta()==0)
            return id;
        else
            return getIdRegAlta();
    }

    public Integer getIdRegAlta() {
        return idRegAlta;
    }

    public void setIdRegAlta(Integer idRegAlta) {
        this.idRegAlta = idRegAlta;
    }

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

    public String getSync() {
        return sync;
    }

    public void setSync(String sync) {
        this.sync = sync;
    }

    public String getEnc64Foto() {
        return enc64Foto;
    }

    public void setEnc64Foto(String enc64Foto) {
        this.enc64Foto = enc64Foto;
    }

    public String getEnc64Foto2() {
        return enc64Foto2;
    }

    public void setEnc64Foto2(String enc64Foto2) {
        this.enc64Foto2 = enc64Foto2;
    }

    public String getEnc64Foto3() {
        return enc64Foto3;
    }

    public void setEnc64Foto3(String enc64Foto3) {
        this.enc64Foto3 = enc64Foto3;
    }

    public String getUrlFoto3() {
        return urlFoto3;
    }

    public void setUrlFoto3(String urlFoto3) {
        this.urlFoto3 = urlFoto3;
    }

    public Bitmap getBitmapFoto3() { return bitmapFoto3; }

    public void setBitmapFoto3(Bitmap bitmapFoto3) { this.bitmapFoto3 = bitmapFoto3; }

    public String getTipoIdent() {
        return tipoIdent;
    }

    public void setTipoIdent(String tipoIdent) {
        this.tipoIdent = tipoIdent;
    }

    public String getSexo() {
        return sexo;
    }

    public void setSexo(String sexo) {
        this.sexo = sexo;
    }

    public String getUrlFoto2() {
        return urlFoto2;
    }

    public void setUrlFoto2(String urlFoto2) {
        this.urlFoto2 = urlFoto2;
    }

    public Bitmap getBitmapFoto2() { return bitmapFoto2; }

    public void setBitmapFoto2(Bitmap bitmapFoto2) { this.bitmapFoto2 = bitmapFoto2; }

    public Bitmap getBitmapFoto() { return bitmapFoto; }

    public void setBitmapFoto(Bitmap bitmapFoto) { this.bitmapFoto = bitmapFoto; }

    public String getFechaBaja() {
        return fechaBaja;
    }

    public void setFechaBaja(String fechaBaja) {
        this.fechaBaja = fechaBaja;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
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

    private String user;



    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getEmpresa() {
        return empresa;
    }

    public void setEmpresa(String empresa) {
        this.empresa = empresa;
    }

    public String getAsunto() {
        return asunto;
    }

    public void setAsunto(String asunto) {
        this.asunto = asunto;
    }

    public String getVisita() {
        return visita;
    }

    public void setVisita(String visita) {
        this.visita = visita;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getGafete() {
        return gafete;
    }

    public void setGafete(String gafete) {
        this.gafete = gafete;
    }

    public String getUrlFoto() {
        return urlFoto;
    }

    public void setUrlFoto(String urlFoto) {
        this.urlFoto = urlFoto;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public int getIdAuto() {
        return idAuto;
    }

    public void setIdAuto(Integer idAuto) { this.idAuto = idAuto; }
}
