/*
 * changeCanvas stores a command and a text and asks for a redraw; onDraw then draws only for the
 * command "rectangle": a green frame 4 pixels wide, inset by 2 pixels, and each line of the text
 * from the top down.
 */
package com.fenvotia.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Transparent view drawn over the camera view: a frame and the lines of the last OCR result.
 */
public class OverlayView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String command;
    private String text;

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GREEN);
        paint.setTextSize(28f);
    }

    public void changeCanvas(String command, String text) {
        this.command = command;
        this.text = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Any other command, or null, leaves the view empty, which also clears a frame drawn
        // earlier.
        if (!"rectangle".equals(command))
            return;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
        canvas.drawRect(2, 2, getWidth() - 2, getHeight() - 2, paint);
        paint.setStyle(Paint.Style.FILL);
        // First baseline at 40 px; each next line moves down by the text size plus 6, so 34 px at
        // size 28.
        float y = 40f;
        for (String line : text.split("\n")) {
            canvas.drawText(line, 16f, y, paint);
            y += paint.getTextSize() + 6f;
        }
    }
}
