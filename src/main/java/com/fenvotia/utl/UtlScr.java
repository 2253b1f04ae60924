/*
 * Reads the default display once in the constructor and reports its size in pixels,
 * density-independent units and inches; every getter returns those stored fields, so later
 * rotation or resizing is not reflected.
 */
package com.fenvotia.utl;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class UtlScr {
 Display display;
 public DisplayMetrics outMetrics;
 float density;
 private Context context;
 Point size;

 public UtlScr(Context c){
  context = c;
  WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
  display = wm.getDefaultDisplay();
  outMetrics = new DisplayMetrics ();
  // getMetrics gives the app-usable area, which can exclude system bars, while getRealSize fills
  // the full panel, so the two size pairs may differ.
  display.getMetrics(outMetrics);
  DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
  density = displayMetrics.density;
  size = new Point();
  display.getRealSize(size);
 }

 public float getDpW(){
  // Pixels divided by density, e.g. 1080 px at density 3.0 gives 360 dp.
  return (float)outMetrics.widthPixels/density;
 }

 public float getDpH(){
  return (float)outMetrics.heightPixels/density;
 }

 public int getPxW(){
  return outMetrics.widthPixels;
 }

 public int getPxH(){
  return outMetrics.heightPixels;
 }
 
 public int getRealPxW(){
  return size.x;
 }
 
 public int getRealPxH(){
  return size.y;
 }

 // Diagonal of the display in inches, from pixel size and physical dpi.
 public double getScreenSizeInIncs() {
        int widthPixels = outMetrics.widthPixels;
        int heightPixels = outMetrics.heightPixels;
        double widthDpi = outMetrics.xdpi;
        double heightDpi = outMetrics.ydpi;
        // Per-axis physical dpi; e.g. 1080 px and 1920 px at 400 dpi give 2.7 and 4.8 inches, a
        // diagonal near 5.5.
        double wInches = widthPixels / widthDpi;
        double hInches = heightPixels / heightDpi;
        double diagonalInches = Math.sqrt(Math.pow(wInches, 2) + Math.pow(hInches, 2));
        return diagonalInches;
    }



}
