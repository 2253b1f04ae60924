/*
 * Covers the exits screen, SalidasActivity: listing the visitors still on site and gone, filtering
 * them, and recording an exit from the row dialog. setUp stores three visitors through DbSaivi as
 * the registration would: P1, then P2 with a voice note, then P3, which it updates to Baja with an
 * exit time, sync 0 and sexo Desconocida. Tests open the screen through its action name, tap rows
 * to get the exit dialog, and check both the rebuilt row views and the stored records read back by
 * gafete.
 */
package com.fenvotia.inicio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fenvotia.R;
import com.fenvotia.TestSupport;
import com.fenvotia.db.DbSaivi;
import com.fenvotia.db.beans.VstAuto00;
import com.fenvotia.db.beans.VstPro00;
import com.fenvotia.utl.GlobalAreaSingleton;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ExitsTest {

    private Application app;
    private DbSaivi db;
    private String voice;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        app = RuntimeEnvironment.getApplication();
        // the home screen keeps the user that logged in
        GlobalAreaSingleton.getInstance().setUser(TestSupport.login("guardia1").getStringExtra("user"));
        db = DbSaivi.getInstance(app);
        // The returned path serves as P2's voice note and is later registered with the shadow
        // media player.
        voice = TestSupport.picture("AUD_20261216_070000.wav");
        visitor("P1", "01-12-2026 08:00:00", null);
        visitor("P2", "15-12-2026 09:30:00", voice);
        VstPro00 left = visitor("P3", "10-12-2026 10:00:00", null);
        left.setStatus("Baja");
        // The stored exit time has milliseconds, but the list shows it only to the minute.
        left.setFechaBaja("10-12-2026 18:45:10.123");
        left.setSexo("Desconocida");
        left.setSync("0");
        db.updatePost(left);
    }

    /**
     * A visitor as the registration saves it.
     */
    private VstPro00 visitor(String gafete, String fecha, String audio) throws Exception {
        VstPro00 post = new VstPro00();
        post.setUser("guardia1");
        // -1 marks a visitor who did not arrive in a vehicle.
        post.setIdAuto(-1);
        post.setGafete(gafete);
        post.setFecha(fecha);
        post.setNumIne("INE" + gafete);
        post.setUrlFoto(TestSupport.picture("IMG_" + gafete + ".jpg"));
        post.setUrlAudio(audio);
        // Returns what addPost returns, which is null if the record already exists.
        return db.addPost(post);
    }

    private SalidasActivity open() {
        Intent intent = new Intent("com.fenvotia.inicio.SalidasActivity");
        // Checks that the manifest maps the action name to SalidasActivity before the screen is
        // built.
        assertEquals(SalidasActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(SalidasActivity.class, intent).setup().get();
    }

    private static View row(ListView list, int position) {
        // A fresh row view is built from the adapter each call (null convertView), so it reflects
        // the current data.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Scans every stored visitor for the gafete; returns null if none matches.
     */
    private VstPro00 stored(String gafete) {
        for (VstPro00 post : db.getAllPosts())
            if (post.getGafete().equals(gafete))
                return post;
        return null;
    }

    private static AlertDialog tapRow(ListView list, int position) {
        // The main looper is idled after the click so a dialog the click opens is showing before
        // it is fetched.
        list.performItemClick(row(list, position), position, position);
        TestSupport.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void listShowsTheVisitorsNewestFirstAndFilters() throws Exception {
        SalidasActivity salidas = open();
        ListView list = salidas.findViewById(R.id.ListView);

        assertEquals("Listado de inscritos: 3", salidas.getSupportActionBar().getTitle());
        // Newest first by fecha: P2 (15 Dec), P3 (10 Dec), P1 (1 Dec).
        assertEquals(3, list.getAdapter().getCount());
        View first = row(list, 0);
        // Gafete P2 is shown as 2.
        assertEquals("2", text(first, R.id.v_gafete));
        assertTrue(first.findViewById(R.id.v_gafete).getBackground() instanceof BitmapDrawable);
        // The date is cut to the minute, 09:30:00 shown as 09:30, and the exit date is hidden for
        // a visitor still on site.
        assertEquals("Fecha Alta:\n15-12-2026 09:30", text(first, R.id.v_fecha_i));
        assertEquals(View.GONE, first.findViewById(R.id.v_fecha_b).getVisibility());
        assertEquals("Activo", text(first, R.id.v_status));
        // 3 is the sync value a new record gets from addPost.
        assertEquals("3", text(first, R.id.v_status_db));
        assertEquals("2", text(first, R.id.v_status_usb));
        View gone = row(list, 1);
        assertEquals("3", text(gone, R.id.v_gafete));
        assertEquals("Fecha Baja:\n10-12-2026 18:45", text(gone, R.id.v_fecha_b));
        assertEquals("Baja-D", text(gone, R.id.v_status));
        assertEquals("1", text(row(list, 2), R.id.v_gafete));

        // a row already gone opens nothing
        tapRow(list, 1);
        // No dialog has been shown earlier in this test, so null here proves the tap on the gone
        // row opened none.
        assertNull(ShadowDialog.getLatestDialog());

        SearchView search = salidas.findViewById(R.id.searchView1);
        // The lower-case query matches the status Baja; the filter runs asynchronously, hence the
        // wait.
        search.setQuery("baja", true);
        assertTrue(TestSupport.waitFor(() -> list.getAdapter().getCount() == 1, 10));
        assertEquals("3", text(row(list, 0), R.id.v_gafete));
        assertEquals("Baja-D", text(row(list, 0), R.id.v_status));
        // The filtered row shows P3's sync of 0 as set in setUp.
        assertEquals("0", text(row(list, 0), R.id.v_status_db));
        // Clearing the query brings all three rows back at once.
        search.setQuery("", false);
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void exitDialogPlaysTheVoiceNoteAndRecordsTheExit() throws Exception {
        SalidasActivity salidas = open();
        ListView list = salidas.findViewById(R.id.ListView);

        AlertDialog dialog = tapRow(list, 0);
        // Row 0 is P2, still active.
        assertEquals("Id:2 [Activo]", ((TextView) dialog.findViewById(R.id.vb_gafete)).getText().toString());
        // The voice note is registered with a 1000 ms duration and no preparation delay so the
        // shadow player accepts it as a data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(1000, 0));
        dialog.findViewById(R.id.vb_foto).performClick();
        assertEquals("Play Audio", ShadowToast.getTextOfLatestToast());
        Object fragment = salidas.getSupportFragmentManager().findFragmentByTag("dialog");
        // The player is read by reflection from the dialog fragment tagged dialog, to check its
        // state.
        MediaPlayer player = (MediaPlayer) TestSupport.field(fragment, BajaDialogFragment.class, "player");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());

        // The positive button records the exit and closes the dialog; the player is ended along
        // with it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        assertFalse(dialog.isShowing());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        VstPro00 gone = stored("P2");
        assertEquals("Baja", gone.getStatus());
        assertEquals("Desconocida", gone.getSexo());
        // The exit sets sync to 1, the user who recorded it, and an exit time.
        assertEquals("1", gone.getSync());
        assertEquals("guardia1", gone.getUserBaja());
        assertNotNull(gone.getFechaBaja());
        View row = row(list, 0);
        assertEquals("Baja-D", text(row, R.id.v_status));
        // The list is refreshed in place: row 0 now shows the exit date, whose first 10 characters
        // are the day.
        assertTrue(text(row, R.id.v_fecha_b).startsWith("Fecha Baja:\n" + gone.getFechaBaja().substring(0, 10)));
    }

    @Test
    public void backLeavesTheVisitorOnSite() {
        SalidasActivity salidas = open();
        // Row 2 is P1, the oldest visitor.
        AlertDialog dialog = tapRow(salidas.findViewById(R.id.ListView), 2);

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();

        assertFalse(dialog.isShowing());
        // The negative button closes the dialog without changing the stored status.
        assertEquals("En Sitio", stored("P1").getStatus());
    }

    @Test
    public void anExitOfOneOfTwoInAVehicleLeavesTheVehicleOnSite() {
        VstAuto00 auto = new VstAuto00();
        auto.setNumGafete("E1");
        // Two people arrived in the vehicle and both are on site.
        auto.setNumPers(2);
        auto.setNumPersSitio(2);
        auto = db.addAuto(auto);
        VstPro00 rider = new VstPro00();
        rider.setUser("guardia1");
        rider.setIdAuto(auto.getId());
        rider.setGafete("P4");
        rider = db.addPost(rider);

        // doPositiveClick is called directly, bypassing the dialog.
        open().doPositiveClick(rider, "Baja", -1);

        VstAuto00 stored = db.getAuto(auto);
        // One rider leaving drops the vehicle's on-site count from 2 to 1 and sets its status to
        // En Patio, while the rider's record becomes Baja.
        assertEquals(Integer.valueOf(1), stored.getNumPersSitio());
        assertEquals("En Patio", stored.getStatus());
        assertEquals("Baja", stored("P4").getStatus());
    }

    @Test
    public void exitFromAFilteredListKeepsTheStoredIne() throws Exception {
        SalidasActivity salidas = open();
        ListView list = salidas.findViewById(R.id.ListView);
        SearchView search = salidas.findViewById(R.id.searchView1);
        // Filtering leaves P1 as the only row, so position 0 means P1 here.
        search.setQuery("P1", true);
        assertTrue(TestSupport.waitFor(() -> list.getAdapter().getCount() == 1, 10));

        tapRow(list, 0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        VstPro00 gone = stored("P1");
        assertEquals("Baja", gone.getStatus());
        // The exit leaves the stored INE number unchanged even though it was made from a filtered
        // list.
        assertEquals("INEP1", gone.getNumIne());
        // The filtered row is refreshed with the new status.
        assertEquals("Baja-D", text(row(list, 0), R.id.v_status));
    }
}
