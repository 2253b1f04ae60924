/*
 * Drives the registration capture screens under Robolectric. setUp starts a new process, logs in
 * as guardia1, grants the five permissions, opens the home screen and taps button_re, then points
 * the system property camera.image at a drawn picture of the front of a card. Each test either
 * walks on from the home screen with TestSupport.next or opens a capture screen directly with the
 * extras the previous screen would pass. The screens fill the shared GlobalAreaSingleton in the
 * background, so results are polled with TestSupport.waitFor. Screens opened through open are kept
 * so tearDown can close them.
 */
package com.fenvotia.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvotia.R;
import com.fenvotia.TestSupport;
import com.fenvotia.inicio.InicioActivity;
import com.fenvotia.ocr.TessOCR;
import com.fenvotia.qr.Qr2Activity;
import com.fenvotia.utl.GlobalAreaSingleton;
import com.fenvotia.utl.OcvUtils;
import com.fenvotia.views.OverlayView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.JavaCameraView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The capture screens of a registration: face photo, front and reverse of the ID.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private Application app;
    private InicioActivity home;
    private GlobalAreaSingleton globalArea;
    /**
     * Controllers of the screens opened with open, in opening order; screens reached through
     * TestSupport.next are not in this list and are not closed by tearDown.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        app = RuntimeEnvironment.getApplication();
        Intent homeIntent = TestSupport.login("guardia1");
        // Granted before the home screen is built, so it comes up with all five permissions
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.RECORD_AUDIO);
        home = Robolectric.buildActivity(InicioActivity.class, homeIntent).setup().get();
        // The screen this tap starts is what the face-photo test picks up with
        // TestSupport.next(home); the reverse test also sees that intent still queued.
        home.findViewById(R.id.button_re).performClick();
        globalArea = GlobalAreaSingleton.getInstance();
        // Set after the home screen is up and before any capture screen is opened; the reverse
        // test replaces it with the reverse picture before opening its screen.
        System.setProperty("camera.image", CardPictures.draw("front.jpg", CardPictures.FRONT).getPath());
    }

    /**
     * The user leaves the camera screens at the end, which stops their preview.
     */
    @After
    public void tearDown() {
        // Each controller runs pause, stop and destroy in lifecycle order, so every preview that
        // open started is shut down before the next test.
        for (ActivityController<?> screen : screens)
            screen.pause().stop().destroy();
    }

    /**
     * setup runs the full create-start-resume sequence, so the returned activity is already
     * showing and its preview is running.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Assumes a dialog with a standard message view has been shown; if no dialog exists,
        // getLatestDialog returns null and this throws.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }


    @Test
    public void tessOcrReadsTheTextOfABitmap() {
        OcvUtils.setupOCR(app);
        // 640x120 leaves room for the 48-pixel text drawn at baseline y=80 and x=20 in the default
        // black paint on white.
        Bitmap bitmap = Bitmap.createBitmap(640, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(48);
        new Canvas(bitmap).drawText("VISITANTE 2026", 20, 80, paint);
        // setupOCR is called first, before the reader is built.
        TessOCR ocr = new TessOCR(app, "spa");

        // Trimmed so that whitespace around the recognised text does not fail the comparison.
        assertEquals("VISITANTE 2026", ocr.getOCRResult(bitmap).trim());
        ocr.onDestroy();
    }

    @Test
    public void facePhotoIsTakenResetAndHandedToTheFrontScreen() throws Exception {
        Qr2Activity qr = TestSupport.next(home);
        qr.findViewById(R.id.button_first).performClick();
        MainActivity main = TestSupport.next(qr);
        TextView foto = main.findViewById(R.id.button_capture);
        ImageView shown = main.findViewById(R.id.ma_foto);

        // The first tap starts taking a picture; until it is done the same button, which later
        // acts as Reset, stays disabled.
        foto.performClick();
        // no Reset while the picture is being taken
        assertFalse(foto.isEnabled());
        // Asking for the next screen before a photo exists gives the retake message instead of
        // starting a screen.
        main.findViewById(R.id.button_datos).performClick();
        assertEquals("Por favor vuelva a tomar la foto", dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        assertTrue(TestSupport.waitFor(() -> shown.getDrawable() != null, 20));
        assertTrue(foto.isEnabled());
        File photo = new File(globalArea.getUrlFotoRostro());
        assertTrue(photo.getName().startsWith("IMG_"));
        Bitmap saved = BitmapFactory.decodeFile(photo.getPath());
        // The stored face photo is portrait, 1080 wide by 1440 high.
        assertEquals(1080, saved.getWidth());
        assertEquals(1440, saved.getHeight());
        assertEquals("Reset", foto.getText().toString());

        // With a photo present the button reads Reset: tapping it deletes the file and puts the
        // label back to Foto.
        foto.performClick();
        assertFalse(photo.exists());
        assertEquals("Foto", foto.getText().toString());

        foto.performClick();
        // the deleted photo is not handed on while the new one is on its way
        main.findViewById(R.id.button_datos).performClick();
        // A tap on Datos while the new photo is still being taken starts nothing, so the deleted
        // path is never passed on.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(TestSupport.waitFor(() -> new File(globalArea.getUrlFotoRostro()).exists(), 20));
        main.findViewById(R.id.button_datos).performClick();
        // Only once the new file exists does Datos start the front screen, with the face path and
        // TipoEntrada 1 as extras.
        Intent front = shadowOf(main).getNextStartedActivity();
        assertEquals("com.fenvotia.camera.Main2CvsActivity", front.getAction());
        assertEquals(globalArea.getUrlFotoRostro(), front.getStringExtra("urlFotoIdentRostro"));
        assertEquals("1", front.getStringExtra("TipoEntrada"));
    }

    @Test
    public void frontOfTheIdIsCapturedStraightenedAndRead() throws Exception {
        // The screen is opened by its action name, with the extras the face screen sends plus the
        // title bar text.
        Intent intent = new Intent("com.fenvotia.camera.Main2CvsActivity")
                .putExtra("urlFotoIdentRostro", "/sdcard/Pictures/cvsgei/IMG_face.jpg")
                .putExtra("TipoEntrada", "1").putExtra("TitBar", "Identificación Frente");
        Main2CvsActivity front = open(Main2CvsActivity.class, intent);

        // the live preview finds the card
        assertTrue(TestSupport.waitFor(() -> globalArea.getAnchorPoints() != null, 20));
        // The live preview must report the four corners of the card before anything is captured.
        assertEquals(4, globalArea.getAnchorPoints().size());
        // 80 and 480 are half the card's left edge of 160 and its width of 960 in the drawn
        // 1280x960 picture, with 3 and 6 pixels of slack for the detection.
        assertTrue(Math.abs(globalArea.getCropX() - 80) <= 3 && Math.abs(globalArea.getRectWidth() - 480) <= 6);

        // The camera object is read by reflection from JavaCameraView, so the flash mode can be
        // checked on its parameters.
        Camera camera = (Camera) TestSupport.field(front.findViewById(R.id.java_camera_view), JavaCameraView.class, "mCamera");
        // Each tap on cntl_flash toggles the mode: the first turns the torch on, the second turns
        // it off.
        front.findViewById(R.id.cntl_flash).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        front.findViewById(R.id.cntl_flash).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

        front.findViewById(R.id.button_capture2).performClick();
        // Datos pressed right after capture, before the picture is saved, gives the retake
        // message; on this screen it ends in -1.
        front.findViewById(R.id.button_datos2).performClick();
        assertEquals("Por favor vuelva a tomar la foto-1", dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        // The OCR of the captured front can take much longer than detection, hence the longer
        // wait.
        assertTrue(TestSupport.waitFor(() -> globalArea.getOcrCurp() != null, 90));
        assertEquals(CardPictures.CURP, globalArea.getOcrCurp());
        // The surname lines PEREZ and LOPEZ come back joined by a newline in the recognised name.
        assertTrue(globalArea.getOcrNombre(), globalArea.getOcrNombre().contains("PEREZ\nLOPEZ"));
        String overlay = (String) TestSupport.field(front.findViewById(R.id.overlay_view), OverlayView.class, "text");
        assertTrue(overlay, overlay.contains("PEREZ") && overlay.endsWith(CardPictures.CURP));

        // The wait is for the BWH file because the test checks all four variants next; waiting on
        // the anverso path alone would race the remaining writes.
        assertTrue(TestSupport.waitFor(() -> globalArea.getUrlFotoAnverso() != null
                && new File(globalArea.getUrlFotoAnverso().replace("IMG", "BWH")).exists(), 30));
        String img = globalArea.getUrlFotoAnverso();
        // The four variants share one path and differ only in the IMG, CRP, GRY or BWH part of the
        // name.
        for (String kind : new String[]{"IMG", "CRP", "GRY", "BWH"})
            assertTrue(kind, new File(img.replace("IMG", kind)).exists());
        // the captured picture is straightened: the card fills it at its size in that picture (960x660),
        // not at its size in a preview frame
        Bitmap card = BitmapFactory.decodeFile(img);
        // 960x660 is the drawn card rectangle, 1120-160 by 810-150, so the saved image is the
        // straightened card at the capture's full scale, within 30 pixels.
        assertEquals(960, card.getWidth(), 30);
        assertEquals(660, card.getHeight(), 30);
        assertNotNull(((ImageView) front.findViewById(R.id.ma2_foto)).getDrawable());

        // With the front saved, Datos starts the reverse screen and passes on the face path
        // unchanged and the new front path.
        front.findViewById(R.id.button_datos2).performClick();
        Intent reverse = shadowOf(front).getNextStartedActivity();
        assertEquals(Main3CvsActivity.class.getName(), reverse.getComponent().getClassName());
        assertEquals("Identificación Reverso", reverse.getStringExtra("TitBar"));
        assertEquals(img, reverse.getStringExtra("urlFotoIdentAnverso"));
        assertEquals("/sdcard/Pictures/cvsgei/IMG_face.jpg", reverse.getStringExtra("urlFotoIdentRostro"));
    }

    @Test
    public void reverseOfTheIdIsCapturedAndItsNameLineRead() throws Exception {
        // The camera must show the reverse lines, so the property is replaced before this screen
        // is opened.
        System.setProperty("camera.image", CardPictures.draw("reverse.jpg", CardPictures.REVERSE).getPath());
        Intent intent = new Intent(app, Main3CvsActivity.class)
                .putExtra("urlFotoIdentRostro", "/sdcard/Pictures/cvsgei/IMG_face.jpg")
                .putExtra("urlFotoIdentAnverso", "/sdcard/Pictures/cvsgei/IMG_front.jpg")
                .putExtra("TipoEntrada", "1").putExtra("TitBar", "Identificación Reverso");
        // Set by hand because the screen is opened directly rather than from the front screen.
        globalArea.setTipoDoc("0"); // as the front screen leaves it: Ine tipo 1
        Main3CvsActivity reverse = open(Main3CvsActivity.class, intent);
        assertTrue(TestSupport.waitFor(() -> globalArea.getAnchorPoints() != null, 20));

        // Datos before any capture gives the retake message.
        reverse.findViewById(R.id.button_datos3).performClick();
        assertEquals("Por favor vuelva a tomar la foto", dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        reverse.findViewById(R.id.button_capture3).performClick();

        assertTrue(TestSupport.waitFor(() -> globalArea.getOcrNombre2() != null, 90));
        // The machine-readable name line PEREZ<LOPEZ<<JUAN<CARLOS comes back with each single < as
        // one newline and the double << as a blank line.
        assertTrue(globalArea.getOcrNombre2(), globalArea.getOcrNombre2().startsWith("PEREZ\nLOPEZ\n\nJUAN\nCARLOS"));
        // Either the saved path or the shown picture counts, whichever the screen sets first.
        assertTrue(TestSupport.waitFor(() -> globalArea.getUrlFotoReverso() != null
                || ((ImageView) reverse.findViewById(R.id.ma3_foto)).getDrawable() != null, 30));
        // Reset forgets the deleted photo; taken again, it is handed on
        reverse.findViewById(R.id.button_capture3).performClick();
        reverse.findViewById(R.id.button_datos3).performClick();
        // the last screen started is still the one the home screen opened
        assertEquals("com.fenvotia.qr.Qr2Activity", shadowOf(reverse).getNextStartedActivity().getAction());
        ShadowDialog.getLatestDialog().dismiss();
        // Cleared so the following wait only passes once the photo taken after Reset has been
        // saved.
        globalArea.setUrlFotoReverso(null);
        reverse.findViewById(R.id.button_capture3).performClick();
        assertTrue(TestSupport.waitFor(() -> globalArea.getUrlFotoReverso() != null, 90));

        // The form gets all three paths: face and front as received, and the reverse just saved.
        reverse.findViewById(R.id.button_datos3).performClick();
        Intent form = shadowOf(reverse).getNextStartedActivity();
        assertEquals("com.fenvotia.profiles.Profile2Activity", form.getComponent().getClassName());
        assertEquals("/sdcard/Pictures/cvsgei/IMG_face.jpg", form.getStringExtra("urlFotoIdentRostro"));
        assertEquals("/sdcard/Pictures/cvsgei/IMG_front.jpg", form.getStringExtra("urlFotoIdentAnverso"));
        String img = form.getStringExtra("urlFotoIdentReverso");
        // The IMG and CRP variants must exist, and the GRY and BWH variants must also be
        // non-empty.
        assertTrue(new File(img).exists() && new File(img.replace("IMG", "CRP")).exists());
        assertTrue(new File(img.replace("IMG", "GRY")).length() > 0 && new File(img.replace("IMG", "BWH")).length() > 0);
    }
}
