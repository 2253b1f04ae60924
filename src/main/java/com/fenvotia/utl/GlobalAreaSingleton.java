/*
 * Holds one process-wide set of mutable values that screens pass to each other: a Context, a
 * VstCliente, many Strings and ints, a List of Points, an OpenCV Mat and a Bitmap. The single
 * instance is created lazily by the first getInstance call and is kept while the class stays
 * loaded. Nothing is ever cleared, so a value stays until some caller overwrites it. Getters
 * return exactly what was last set, or null for objects and 0 for ints before any set.
 */
package com.fenvotia.utl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import com.fenvotia.db.beans.VstCliente;

import java.util.List;

import org.opencv.core.Mat;

public class GlobalAreaSingleton {



    /**
     * Keeps a strong reference to whatever Context is given, for as long as the singleton lives.
     */
    private Context loginContext;
    private String titBar;

    private String tipoOcr;
    private String enc64_1;
    private String enc64_2;
    private String enc64_3;
    private String numIne;
    /**
     * Stored by reference in setAnchorPoints, so later changes to the caller's list show here too.
     */
    private List<Point> anchorPoints;
    private int regIdAuto;
    private int numOcupantes;
    private int currOcupante;
    private String numPlaca;
    private int cropX;
    private int cropY;
    private String lat;
    private String lng;
    private int screenCameraWidth;
    private int screenCameraHeight;
    private String ocrNombre;
    private String ocrNombre2;
    private String ocrCurp;

    private String idOcupanteBaja;
    private VstCliente clientInfo;
    public Context getLoginContext(){
        return loginContext;
    }
    public void setLoginContext(Context context){
        loginContext=context;
    }
    public VstCliente getClientInfo(){
        return clientInfo;
    }
    public void setClientInfo(VstCliente vstCliente){
        clientInfo=vstCliente;
    }
    public String getLat(){
        return lat;
    }
    public void setLat(String latitud){
        lat=latitud;
    }
    public String getLng(){
        return lng;
    }
    public void setLng(String longitud){
        lng=longitud;
    }
    public int getScreenCameraHeight(){
        return screenCameraHeight;
    }
    /**
     * The Integer parameter is unboxed on assignment, so passing null throws NullPointerException.
     * The same holds for the other Integer setters below.
     */
    public void setScreenCameraHeight(Integer scrHeight){
        screenCameraHeight=scrHeight;
    }
    public int getScreenCameraWidth(){
        return screenCameraWidth;
    }
    public void setScreenCameraWidth(Integer scrWidth){
        screenCameraWidth=scrWidth;
    }
    public int getCropX(){
        return cropX;
    }
    public void setCropX(Integer x){
        cropX=x;
    }
    public int getCropY(){
        return cropY;
    }
    public void setCropY(Integer y){
        cropY=y;
    }

    public String getEnc64_1() {
        return enc64_1;
    }

    public void setEnc64_1(String e1) {
        this.enc64_1 = e1;
    }

    public String getEnc64_2() {
        return enc64_2;
    }

    public void setEnc64_2(String e2) {
        this.enc64_2 = e2;
    }

    public String getEnc64_3() {
        return enc64_3;
    }

    public void setEnc64_3(String e3) {
        this.enc64_3 = e3;
    }

    /**
     * currOcupante and numOcupantes are independent ints; no setter checks one against the other,
     * so keeping them in range is up to callers.
     */
    public int getCurrOcupante() {
        return currOcupante;
    }

    public void setCurrOcupante(int co) {
        this.currOcupante = co;
    }

    public int getRegIdAuto() {
        return regIdAuto;
    }

    public void setRegIdAuto(int ria) {
        this.regIdAuto = ria;
    }

    public int getNumOcupantes() {
        return numOcupantes;
    }

    public void setNumOcupantes(int numocupantes) {
        this.numOcupantes = numocupantes;
    }

    public String  getNumPlaca(){
        return numPlaca;
    }

    public void setNumPlaca(String np){
        numPlaca = np;
    }

    public String getTitBar() {
        return titBar;
    }

    public void setTitBar(String t) {
        this.titBar = t;
    }


    /**
     * Held as Strings in memory for as long as the singleton lives.
     */
    private String user;
    private String pass;

    private int rectWidth;
    /**
     * Spelled rectHight, and its getter and setter follow that spelling, so callers must use it
     * too.
     */
    private int rectHight;

    private String tipoEntrada;
    private String tipoDoc;

    private String caller;
    private String urlFotoRostro;
    private String urlFotoAnverso;
    private String urlFotoReverso;

    /**
     * Both the Mat and the Bitmap are kept by reference without copying, and the singleton never
     * releases them, so whoever sets them decides when they are freed or replaced.
     */
    private Mat tmpMapCv;
    private Bitmap bmpTmp2Crop;

    /**
     * The sole instance, created by the first getInstance call.
     */
    private static GlobalAreaSingleton instance;
    public String getIdOcupanteBaja(){
        return idOcupanteBaja;
    }
    public void setIdOcupanteBaja(String t) {
        this.idOcupanteBaja = t;
    }


    public String getUser() {
        return user;
    }

    public void setUser(String us) {
        this.user = us;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String ps) {
        this.pass = ps;
    }

    public int getRectWidth() {
        return rectWidth;
    }

    public void setRectWidth(int rectWidth) {
        this.rectWidth = rectWidth;
    }

    public int getRectHight() {
        return rectHight;
    }

    public void setRectHight(int rectHight) {
        this.rectHight = rectHight;
    }

    /**
     * Lazy creation: the null check and the assignment run without a lock, and every later call
     * returns the same object.
     */
    public static GlobalAreaSingleton getInstance() {
        if (instance == null)
            instance = new GlobalAreaSingleton();
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private GlobalAreaSingleton() {

    }

    public  String getTipoEntrada(){
        return tipoEntrada;
    }

    public void setTipoEntrada(String te){
        this.tipoEntrada = te;
    }


    public  String getTipoDoc(){
        return tipoDoc;
    }

    public void setTipoDoc(String td){
        this.tipoDoc = td;
    }

    public String getUrlFotoRostro() {
        return urlFotoRostro;
    }

    public void setUrlFotoRostro(String u) {
        this.urlFotoRostro = u;
    }

    public String getUrlFotoAnverso() {
        return urlFotoAnverso;
    }

    public void setUrlFotoAnverso(String u) {
        this.urlFotoAnverso = u;
    }

    public String getUrlFotoReverso() {
        return urlFotoReverso;
    }

    public void setUrlFotoReverso(String u) {
        this.urlFotoReverso = u;
    }

    public String getCaller() {
        return caller;
    }

    public void setCaller(String cal) {
        this.caller = cal;
    }

    public Mat getTmpMapCv() {
        return tmpMapCv;
    }

    public void setTmpMapCv(Mat tmpBitMapCv) {
        this.tmpMapCv = tmpBitMapCv;
    }

    public Bitmap getBmpTmp2Crop() {
        return bmpTmp2Crop;
    }

    public void setBmpTmp2Crop(Bitmap b) {
        this.bmpTmp2Crop = b;
    }

    public List<Point> getAnchorPoints() {
        return anchorPoints;
    }

    /**
     * Does no copy and no null check; passing null makes getAnchorPoints return null.
     */
    public void setAnchorPoints(List<Point> a) {
        this.anchorPoints = a;
    }


    public String getTipoOcr() {
        return tipoOcr;
    }

    public void setTipoOcr(String t) {
        this.tipoOcr = t;
    }

    public  String getOcrNombre2() {
        return ocrNombre2;
    }

    public void setOcrNombre2(String t) {
        this.ocrNombre2 = t;
    }
    public  String getOcrNombre() {
        return ocrNombre;
    }

    public void setOcrNombre(String t) {
        this.ocrNombre = t;
    }

    public  String getOcrCurp() {
        return ocrCurp;
    }

    public void setOcrCurp(String t) {
        this.ocrCurp = t;
    }

    public  String getNumIne() {
        return numIne;
    }

    public void setNumIne(String t) {
        this.numIne = t;
    }

}
