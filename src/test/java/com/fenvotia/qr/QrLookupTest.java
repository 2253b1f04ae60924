/*
 * Exercises how Qr2Activity looks up a scanned INE QR code among the visitors stored in DbSaivi.
 * scan presses the scan button and checks that the request goes to the ZXing scan action. It then
 * answers with a result or a cancel through Robolectric's activity shadow, so no scanner app is
 * involved. visitor stores a registered visitor whose INE number matches the one read from QR.
 * This covers three cases: no match, an active visitor, and a visitor marked Baja who is
 * registered again through the rehire dialog.
 */
package com.fenvotia.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fenvotia.R;
import com.fenvotia.TestSupport;
import com.fenvotia.db.DbSaivi;
import com.fenvotia.db.beans.VstPro00;
import com.fenvotia.utl.GlobalAreaSingleton;
import com.fenvotia.utl.ImgSaiviExtras;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QrLookupTest {

    /**
     * For QR the activity reads exactly these 15 characters as the INE number; for a shorter code
     * it gives what there is, as the first test shows.
     */
    private static final String INE = "123456789012345";
    private static final String QR = "http://qr.ine.mx/" + INE + "67890/2026";
    private Application app;
    private DbSaivi db;
    private Qr2Activity qr;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        app = RuntimeEnvironment.getApplication();
        TestSupport.login("guardia1");
        db = DbSaivi.getInstance(app);
        // The activity is started with the intent action and the TitBar and TipoEntrada extras a
        // caller passes.
        qr = Robolectric.buildActivity(Qr2Activity.class, new Intent("com.fenvotia.qr.Qr2Activity")
                .putExtra("TitBar", "Cara").putExtra("TipoEntrada", "1")).setup().get();
    }

    /**
     * Presses Escanear and answers as the scanner app does.
     */
    private void scan(String content) {
        qr.findViewById(R.id.buttonScan).performClick();
        ShadowActivity.IntentForResult request = shadowOf(qr).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", request.intent.getAction());
        // A null content answers with RESULT_CANCELED and no data, as when the user backs out of
        // the scanner; the activity then shows a toast.
        if (content == null)
            shadowOf(qr).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        else
            shadowOf(qr).receiveResult(request.intent, Activity.RESULT_OK,
                    new Intent().putExtra("SCAN_RESULT", content).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
    }


    /**
     * A visitor as the registration saves it.
     */
    private VstPro00 visitor() throws Exception {
        VstPro00 post = new VstPro00();
        post.setUser("guardia1");
        post.setIdAuto(-1);
        post.setGafete("P77");
        post.setNumIne(INE);
        post.setEmpresa("DEFAULT");
        post.setArea("Almacén");
        // The found dialog later shows "Id:77", which is this gafete without its P.
        post.setMail("juan@example.com");
        post.setUrlFoto(TestSupport.picture("IMG_20261201_080000.jpg"));
        post.setUrlFoto2(TestSupport.picture("IMG_20261201_080100.jpg"));
        // Crop files sit beside the two ID-side photos, so the rehire path has CRP_ files to copy
        // next to the new IMG_ copies.
        TestSupport.picture("CRP_20261201_080100.jpg");
        post.setUrlFoto3(TestSupport.picture("IMG_20261201_080200.jpg"));
        TestSupport.picture("CRP_20261201_080200.jpg");
        return db.addPost(post);
    }

    private static String foundText() {
        // Reads the id-and-status line of the latest dialog, which the lookup shows when it finds
        // a visitor.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.vb_gafete)).getText().toString();
    }

    @Test
    public void scanWithoutARecordOrCancelled() {
        scan(QR);

        // With no matching row, a scan still copies the whole QR text to the clipboard. It shows
        // the INE number on screen and stores it in GlobalAreaSingleton, reports that no earlier
        // record was found, and leaves button_first enabled.
        assertEquals(QR, ((ClipboardManager) app.getSystemService(ClipboardManager.class)).getPrimaryClip()
                .getItemAt(0).getText().toString());
        assertEquals(INE, ((TextView) qr.findViewById(R.id.textIne)).getText().toString());
        assertEquals(INE, GlobalAreaSingleton.getInstance().getNumIne());
        assertEquals("No se encontro registro previo",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textmsg)).getText().toString());
        assertTrue(qr.findViewById(R.id.button_first).isEnabled());

        scan(null);
        // A cancelled scan only shows the "Result Not Found" toast.
        assertEquals("Result Not Found", ShadowToast.getTextOfLatestToast());

        // a code shorter than an INE number gives what it has
        scan("https://ine.example/123");
        assertEquals("123", ((TextView) qr.findViewById(R.id.textIne)).getText().toString());
    }

    @Test
    public void scanFindsAnActiveVisitor() throws Exception {
        visitor();

        scan(QR);

        AlertDialog found = (AlertDialog) ShadowDialog.getLatestDialog();
        // An active visitor shows status Activo and its photo, disables button_first and hides the
        // dialog's positive button, so no rehire action is offered.
        assertEquals("Id:77 [Activo]", foundText());
        assertNotNull(((ImageView) found.findViewById(R.id.vb_foto)).getDrawable());
        assertFalse(qr.findViewById(R.id.button_first).isEnabled());
        assertEquals(View.GONE, found.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());

        found.findViewById(R.id.vb_gafete).performClick();
        String[] motivos = app.getResources().getStringArray(R.array.motivo_array);
        // Tapping the id line toasts the motivo_array entries from index 1 on, one per line; for
        // example, an array of four entries gives its last three joined by newlines.
        assertEquals(String.join("\n", java.util.Arrays.copyOfRange(motivos, 1, motivos.length)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rehireAddsTheVisitorAgainWithCopiesOfItsPhotos() throws Exception {
        VstPro00 left = visitor();
        // Marks the visitor as having left, the way an exit is recorded: Baja status, exit time
        // and user, sexo and sync "1".
        left.setStatus("Baja");
        left.setFechaBaja("01-12-2026 18:00:00.000");
        left.setUserBaja("guardia2");
        left.setSexo("Desconocida");
        left.setSync("1");
        db.updatePost(left);

        scan(QR);
        // A visitor who has left shows status Baja-D, and the dialog's positive button opens the
        // rehire dialog.
        assertEquals("Id:77 [Baja-D]", foundText());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        AlertDialog rehire = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner units = rehire.findViewById(R.id.uni_spinner);
        // The rehire dialog is prefilled from the old row: the unit spinner has two entries with
        // DEFAULT selected, and the area, gafete and e-mail fields carry the old values.
        assertEquals(2, units.getCount());
        assertEquals("DEFAULT", units.getSelectedItem());
        assertEquals("Almacén", ((Spinner) rehire.findViewById(R.id.area_list)).getSelectedItem());
        assertEquals("P77", ((EditText) rehire.findViewById(R.id.gafete)).getText().toString());
        assertEquals("juan@example.com", ((EditText) rehire.findViewById(R.id.eMail)).getText().toString());
        rehire.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        VstPro00 key = new VstPro00();
        key.setNumIne(INE);
        // Rehire adds a new row rather than updating the old one. The lookup by INE returns the
        // row with the next id (old id + 1), sync "3" and status "En Sitio", and the exit date,
        // exit user and sexo are cleared.
        VstPro00 again = db.getPostsByIne(key);
        assertEquals(Integer.valueOf(left.getId() + 1), again.getId());
        assertEquals("3", again.getSync());
        assertEquals("En Sitio", again.getStatus());
        assertNull(again.getFechaBaja());
        assertNull(again.getUserBaja());
        assertNull(again.getSexo());
        assertEquals("P77", again.getGafete());
        assertEquals("DEFAULT", again.getEmpresa());
        // The photos are copied to new IMG_ files named with a fresh timestamp whose last two
        // digits are 00, 01 and 02 for the face, front and reverse. The CRP_ crops for both ID
        // sides are copied alongside.
        assertTrue(again.getUrlFoto().matches(".*/IMG_\\d{8}_\\d{4}00\\.jpg"));
        assertTrue(again.getUrlFoto2().matches(".*/IMG_\\d{8}_\\d{4}01\\.jpg"));
        assertTrue(again.getUrlFoto3().matches(".*/IMG_\\d{8}_\\d{4}02\\.jpg"));
        assertTrue(new File(again.getUrlFoto()).exists());
        assertTrue(new File(again.getUrlFoto2().replace("IMG", "CRP")).exists());
        assertTrue(new File(again.getUrlFoto3().replace("IMG", "CRP")).exists());
    }
}
