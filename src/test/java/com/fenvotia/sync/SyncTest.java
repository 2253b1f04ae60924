/*
 * Checks the background upload of visitors to the web service that OrdsStandIn runs on local port
 * 8080. runSyncJob starts SaiviService's job directly, and each test polls the row's sync value in
 * DbSaivi, then reads what the service stored. The sync values these tests step through are "3"
 * for a new row, "2" once the row is sent and confirmed, "1" after an exit is recorded and "0"
 * once that exit is confirmed; a later job run then removes the photos. setUp brings the service
 * up when nothing is listening, and the test that needs it absent takes it down and restarts it in
 * finally.
 */
package com.fenvotia.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.fenvotia.TestSupport;
import com.fenvotia.db.DbSaivi;
import com.fenvotia.db.beans.VstCliente;
import com.fenvotia.db.beans.VstPro00;
import com.fenvotia.utl.GlobalAreaSingleton;
import com.fenvotia.utl.ImgSaiviExtras;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private Application app;
    private DbSaivi db;
    /**
     * The stand-in keeps its records while it runs; each test's visitors have their own user.
     */
    private final String user = "guardia" + System.nanoTime();

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        app = RuntimeEnvironment.getApplication();
        TestSupport.login(user);
        db = DbSaivi.getInstance(app);
        OrdsStandIn.up();
    }


    /**
     * A visitor as the registration saves it, without a voice note.
     */
    private VstPro00 visitor(String stamp) throws Exception {
        VstPro00 post = new VstPro00();
        post.setUser(user);
        post.setGafete("P" + stamp);
        post.setVisita("CURP" + stamp);
        post.setUrlFoto(TestSupport.picture("IMG_" + stamp + "00.jpg"));
        post.setUrlFoto2(TestSupport.picture("IMG_" + stamp + "01.jpg"));
        TestSupport.picture("CRP_" + stamp + "01.jpg");
        post.setUrlFoto3(TestSupport.picture("IMG_" + stamp + "02.jpg"));
        TestSupport.picture("CRP_" + stamp + "02.jpg");
        return db.addPost(post);
    }

    /**
     * The job as JobScheduler runs it: SaiviService starts a Sync.
     */
    private void runSyncJob() {
        // onStartJob is called with null job parameters; the rows change only later, so the tests
        // poll with waitFor instead of checking at once.
        Robolectric.buildService(SaiviService.class).create().get().onStartJob(null);
    }

    private String sync(VstPro00 post) {
        // Reads the sync value fresh from the database by id, because the job updates the stored
        // row, not the object the test holds.
        VstPro00 key = new VstPro00();
        key.setId(post.getId());
        return db.getPosts(key).getSync();
    }

    @Test
    public void visitorsWithoutVoiceNoteAreSentConfirmedAndMarkedSent() throws Exception {
        // a visitor with the face photo only does not hold up the others
        VstPro00 faceOnly = new VstPro00();
        faceOnly.setUser(user);
        faceOnly.setUrlFoto(TestSupport.picture("IMG_20261216_085900.jpg"));
        // A row with only a face photo and no ID sides is added first, and it must reach "2"
        // alongside the full visitors.
        VstPro00 bare = db.addPost(faceOnly);
        VstPro00 first = visitor("20261216_0900");
        VstPro00 second = visitor("20261216_0901");
        assertEquals("3", first.getSync());

        runSyncJob();

        assertTrue(TestSupport.waitFor(() -> "2".equals(sync(bare)) && "2".equals(sync(first)) && "2".equals(sync(second)), 30));
        // In the stored record, p_1 is id_user, p_11 is the face photo encoded by obtieneEnc64,
        // p_21 is 2 and p_30 is empty because there is no voice note.
        JSONObject sent = new JSONObject(OrdsStandIn.record(first.getId(), user));
        assertEquals(first.getId() + "_" + user, sent.getString("p_1"));
        assertEquals("P20261216_0900", sent.getString("p_16"));
        assertEquals("CURP20261216_0900", sent.getString("p_7"));
        assertEquals(ImgSaiviExtras.obtieneEnc64(first.getUrlFoto()), sent.getString("p_11"));
        assertEquals(2, sent.getInt("p_21"));
        assertEquals("", sent.getString("p_30"));
    }

    @Test
    public void exitIsSentAndConfirmedThenPicturesAreRemoved() throws Exception {
        // a client whose visitor ids start at 1000, past Java's cache of small Integers
        GlobalAreaSingleton.getInstance().setClientInfo(new VstCliente(1000, null));
        VstPro00 post = visitor("20261216_1000");
        assertEquals(Integer.valueOf(1000), post.getId());
        runSyncJob();
        assertTrue(TestSupport.waitFor(() -> "2".equals(sync(post)), 30));
        // the check and the confirmation both answer before the guard records the exit
        TestSupport.waitFor(() -> false, 2);

        VstPro00 exit = db.getPosts(post);
        exit.setStatus("Baja");
        exit.setFechaBaja("16-12-2026 10:30:00.000");
        exit.setUserBaja("guardia2");
        exit.setSexo("Desconocida");
        exit.setSync("1");
        // Saving the exit with sync "1" makes the next job send the row again with its Baja
        // fields; once confirmed, the sync becomes "0" and p_21 is 0.
        db.updatePost(exit);
        runSyncJob();

        assertTrue(TestSupport.waitFor(() -> "0".equals(sync(post)), 30));
        JSONObject stored = new JSONObject(OrdsStandIn.record(post.getId(), user));
        assertEquals("Baja", stored.getString("p_20"));
        assertEquals(0, stored.getInt("p_21"));
        assertEquals("guardia2", stored.getString("sa_lay_user_baja"));
        assertEquals("Desconocida", stored.getString("sa_lay_sexo"));
        // After the exit is confirmed the photos are still on disk; only the next job run removes
        // them.
        assertTrue(new File(post.getUrlFoto3()).exists());

        runSyncJob();

        assertTrue(TestSupport.waitFor(() -> !new File(post.getUrlFoto3()).exists(), 30));
        assertFalse(new File(post.getUrlFoto2()).exists());
    }

    @Test
    public void aVisitorTheServerAlreadyHoldsIsMarkedSentWithoutSendingItAgain() throws Exception {
        VstPro00 post = visitor("20261216_0800");
        // A record under the same id_user key is stored first, so the job must find it and mark
        // the row sent without uploading; p_16 still reading "sent before" two units later shows
        // nothing overwrote it.
        OrdsStandIn.send("{\"p_1\":\"" + post.getId() + "_" + user + "\",\"p_16\":\"sent before\"}");

        runSyncJob();

        assertTrue(TestSupport.waitFor(() -> "2".equals(sync(post)), 30));
        TestSupport.waitFor(() -> false, 2);
        assertEquals("sent before", new JSONObject(OrdsStandIn.record(post.getId(), user)).getString("p_16"));
    }

    @Test
    public void withTheStandInDownNothingChanges() throws Exception {
        OrdsStandIn.down();
        try {
            VstPro00 post = visitor("20261216_1100");

            runSyncJob();

            // With nothing listening, the row must stay at "3" for the whole wait and the ID
            // photos must remain.
            assertFalse(TestSupport.waitFor(() -> !"3".equals(sync(post)), 3));
            assertTrue(new File(post.getUrlFoto2()).exists());
        } finally {
            OrdsStandIn.up();
        }
        // After the restart, an id and user that were never sent get a non-200 answer, so record
        // returns null.
        assertNull(OrdsStandIn.record(1, "nobody"));
    }
}
