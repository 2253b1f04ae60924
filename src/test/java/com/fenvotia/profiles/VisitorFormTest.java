/*
 * Drives the visitor registration screen Profile2Activity under Robolectric after
 * TestSupport.newProcess resets the process. setUp then fills GlobalAreaSingleton the way the
 * login and capture screens would, with a user, entry and document types, two OCR name strings and
 * a CURP. It also stores three photos, plus crop files for the two ID sides. openForm passes those
 * photo paths as extras, so every test depends on setUp having run first. The main test adds an
 * operative unit, then records and replays a voice note through shadowed audio classes. It submits
 * the form and reads the saved row back through DbSaivi by the id shown in the final dialog; the
 * other tests check that the microphone is released on teardown and that required fields are
 * validated.
 */
package com.fenvotia.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fenvotia.R;
import com.fenvotia.TestSupport;
import com.fenvotia.db.DbSaivi;
import com.fenvotia.db.beans.VstPro00;
import com.fenvotia.inicio.UnidadOperativaActivity;
import com.fenvotia.utl.GlobalAreaSingleton;
import com.fenvotia.utl.ImgSaiviExtras;
import com.fenvotia.utl.WavClass;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VisitorFormTest {

    private Application app;
    /**
     * Paths returned by TestSupport.picture for the face and the two ID sides; the saved visitor
     * must hold exactly these three paths.
     */
    private String face, front, reverse;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        app = RuntimeEnvironment.getApplication();
        GlobalAreaSingleton globalArea = GlobalAreaSingleton.getInstance();
        // the home screen keeps the user that logged in
        globalArea.setUser(TestSupport.login("guardia1").getStringExtra("user"));
        // what the capture screens leave behind
        globalArea.setTipoEntrada("1");
        globalArea.setTipoDoc("0");
        // The saved row's asunto joins these two OCR strings with "--" between them, and the CURP
        // ends up in visita, as the main test asserts.
        globalArea.setOcrNombre("NOMBRE\nPEREZ\nLOPEZ");
        globalArea.setOcrNombre2("PEREZ\nLOPEZ\n\nJUAN");
        globalArea.setOcrCurp("PELJ850312HDFRPN17");
        face = TestSupport.picture("IMG_20261216_090000.jpg");
        front = TestSupport.picture("IMG_20261216_090100.jpg");
        // Each ID side gets a CRP_ crop file with the same timestamp as its IMG_ photo; the face
        // photo has no crop.
        TestSupport.picture("CRP_20261216_090100.jpg");
        reverse = TestSupport.picture("IMG_20261216_090200.jpg");
        TestSupport.picture("CRP_20261216_090200.jpg");
    }


    /**
     * Builds the form with the three photo paths from setUp as extras; Robolectric's setup() takes
     * it through create, start and resume before it is returned.
     */
    private Profile2Activity openForm() {
        Intent intent = new Intent(app, Profile2Activity.class).putExtra("TipoEntrada", "1")
                .putExtra("urlFotoIdentRostro", face).putExtra("urlFotoIdentAnverso", front)
                .putExtra("urlFotoIdentReverso", reverse);
        return Robolectric.buildActivity(Profile2Activity.class, intent).setup().get();
    }

    /**
     * Sets the text directly, so no key events or focus changes are involved.
     */
    private static void type(Profile2Activity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    @Test
    public void formSavesTheVisitorWithItsPhotosVoiceNoteAndOcrData() throws Exception {
        // The unit is added before openForm, so it is already stored when the form fills its unit
        // spinner; it then appears upper-cased as the third of three entries.
        UnidadOperativaActivity units = Robolectric.buildActivity(UnidadOperativaActivity.class).setup().get();
        ((EditText) units.findViewById(R.id.editText)).setText("almacen");
        units.findViewById(R.id.btn_agregar).performClick();

        Profile2Activity form = openForm();
        // Each of the three photo views must hold a drawable, which shows the form loaded the
        // images at the paths from the extras.
        for (int id : new int[]{R.id.ap2_foto, R.id.ap2_foto2, R.id.ap2_foto3})
            assertNotNull(((ImageView) form.findViewById(id)).getDrawable());
        Spinner unidades = form.findViewById(R.id.unidades);
        assertEquals(3, unidades.getCount());
        assertEquals("ALMACEN", unidades.getItemAtPosition(2));
        unidades.setSelection(2);
        Spinner areas = form.findViewById(R.id.area_list);
        // Position 0 holds the "No Capturado" placeholder, so a real area is chosen at position 4;
        // the later check compares with whatever item sits there rather than a fixed name.
        assertEquals("No Capturado", areas.getItemAtPosition(0));
        areas.setSelection(4);
        TestSupport.idle();

        // the microphone hears a tone while the note is recorded
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i + 1 < size; i += 2) {
                    short sample = (short) (8000 * Math.sin(i / 8.0));
                    data[offset + i] = (byte) sample;
                    data[offset + i + 1] = (byte) (sample >> 8);
                }
                try {
                    // The 20 ms pause per read paces the recording thread like a real microphone
                    // while the test thread sleeps.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        Button record = form.findViewById(R.id.record_button);
        record.performClick();
        // Recording runs on another thread for about 300 ms between the two clicks; at 20 ms per
        // read that is roughly fifteen buffers, enough for the check below that the file holds
        // more than 1000 data bytes.
        Thread.sleep(300);
        record.performClick();
        // Takes the first .wav file in the picture directory; setUp only creates .jpg files there.
        File wav = new File(ImgSaiviExtras.getImageDirectoryCvs()).listFiles((dir, name) -> name.endsWith(".wav"))[0];
        // Reads the 44-byte PCM WAV header: RIFF and WAVE tags, the sample rate at byte 24, and
        // the data size at byte 40, which must equal the file length minus the header.
        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(header.array(), 0, 4));
        assertEquals("WAVE", new String(header.array(), 8, 4));
        assertEquals(16000, header.getInt(24));
        assertEquals(wav.length() - 44, header.getInt(40));
        assertTrue(wav.length() > 44 + 1000);

        // ShadowMediaPlayer only plays a source it has media info for; registering the file with a
        // 1000 ms duration and no preparation delay lets play reach STARTED.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        form.findViewById(R.id.play_button).performClick();
        // The player is a private field, so it is read by reflection through TestSupport.field.
        MediaPlayer player = (MediaPlayer) TestSupport.field(form, Profile2Activity.class, "player");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());

        type(form, R.id.gafete, "123");
        type(form, R.id.eMail, "juan.perez@example.com");
        // Submit first opens a confirmation dialog; the row is written only after the positive
        // button is clicked and pending work has run.
        form.findViewById(R.id.button_submit).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        Dialog done = ShadowDialog.getLatestDialog();
        String shown = ((TextView) done.findViewById(R.id.textmsg)).getText().toString();
        VstPro00 key = new VstPro00();
        // The dialog text is "# " followed by the new id, so substring(2) strips that prefix
        // before the row is looked up.
        key.setId(Integer.valueOf(shown.substring(2)));
        VstPro00 saved = DbSaivi.getInstance(app).getPosts(key);
        assertEquals("# " + saved.getId(), shown);
        assertEquals("NOMBRE\nPEREZ\nLOPEZ--PEREZ\nLOPEZ\n\nJUAN", saved.getAsunto());
        assertEquals("PELJ850312HDFRPN17", saved.getVisita());
        // The saved gafete carries a "P" before the digits that were typed.
        assertEquals("P123", saved.getGafete());
        assertEquals("ALMACEN", saved.getEmpresa());
        assertEquals(areas.getItemAtPosition(4), saved.getArea());
        assertEquals("juan.perez@example.com", saved.getMail());
        // Nothing in this flow sets an INE number, and the row holds "S/N" instead.
        assertEquals("S/N", saved.getNumIne());
        assertEquals("1", saved.getTipo());
        assertEquals(face, saved.getUrlFoto());
        assertEquals(front, saved.getUrlFoto2());
        assertEquals(reverse, saved.getUrlFoto3());
        assertEquals(wav.getPath(), saved.getUrlAudio());
        // A new row starts with sync "3" and status "En Sitio", the state that the sync job in
        // SyncTest picks up.
        assertEquals("3", saved.getSync());
        assertEquals("En Sitio", saved.getStatus());
    }

    @Test
    public void leavingTheFormWhileRecordingStopsTheMicrophone() throws Exception {
        // A second controller is built over the same intent, so the test can drive pause, stop and
        // destroy itself.
        ActivityController<Profile2Activity> screen = Robolectric.buildActivity(Profile2Activity.class, openForm().getIntent()).setup();
        screen.get().findViewById(R.id.record_button).performClick();

        screen.pause().stop().destroy();

        // After teardown, the WavClass held in wavObj must no longer hold a recorder, so a screen
        // left while recording does not keep the microphone.
        Object wav = TestSupport.field(screen.get(), Profile2Activity.class, "wavObj");
        assertNull(TestSupport.field(wav, WavClass.class, "recorder"));
    }

    @Test
    public void emailAndGafeteAreRequiredAndTheEmailChecked() {
        Profile2Activity form = openForm();
        EditText email = form.findViewById(R.id.eMail);
        EditText gafete = form.findViewById(R.id.gafete);

        // Validation stops at the first failing check: with both fields empty only the e-mail
        // error is set, gafete is checked once an e-mail is present, and the e-mail format only
        // once both fields are filled.
        form.findViewById(R.id.button_submit).performClick();
        assertEquals("El dato es requerido.", email.getError().toString());

        type(form, R.id.eMail, "juan.perez");
        form.findViewById(R.id.button_submit).performClick();
        assertEquals("El dato es requerido.", gafete.getError().toString());

        type(form, R.id.gafete, "123");
        form.findViewById(R.id.button_submit).performClick();
        assertEquals("email mal formado.", email.getError().toString());
        // Invalid input must neither open the confirmation dialog nor write any row.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, DbSaivi.getInstance(app).getAllPosts().size());
    }

}
