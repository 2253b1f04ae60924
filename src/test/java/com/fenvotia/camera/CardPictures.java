package com.fenvotia.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The pictures that the camera stand-in shows in the tests: a light card with printed lines on a
 * darker background, as a camera sees an ID held in front of it.
 */
final class CardPictures {
    static final String CURP = "PELJ850312HDFRPN17";
    static final String[] FRONT = {"CREDENCIAL PARA VOTAR", "NOMBRE", "PEREZ", "LOPEZ", "JUAN CARLOS",
            "CURP " + CURP};
    static final String[] REVERSE = {"IDMEX1234567890<<0123456789012", "8001014H2812315MEX<02<<12345<7",
            "PEREZ<LOPEZ<<JUAN<CARLOS<<<<<<"};

    static File draw(String name, String[] lines) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xff2b2b2b);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xfff4f1ea);
        canvas.drawRect(160, 150, 1120, 810, paint);
        paint.setColor(0xff000000);
        paint.setTextSize(lines[0].contains("<") ? 40 : 52);
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        for (int i = 0; i < lines.length; i++)
            canvas.drawText(lines[i], 200, 250 + i * 90, paint);
        File file = new File(System.getProperty("java.io.tmpdir"), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }
}
