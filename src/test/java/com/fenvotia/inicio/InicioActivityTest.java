/*
 * Tests the home screen, InicioActivity, and what it starts. start builds the screen, grants the
 * five permissions and feeds their result back, which runs the start-up; before that result the
 * start-up has not run. From there the tests cover the user label, logo, OCR data download and
 * location, resetting the data, exporting the database for USB, opening the QR reader or its store
 * page, the operating units screen, and the sync job that login schedules. Each test starts from a
 * new process with guardia1 logged in.
 */
package com.fenvotia.inicio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvotia.R;
import com.fenvotia.TestSupport;
import com.fenvotia.db.DbSaivi;
import com.fenvotia.db.beans.VstCliente;
import com.fenvotia.db.beans.VstPro00;
import com.fenvotia.db.beans.VstUOperativa;
import com.fenvotia.sync.JobSaivi;
import com.fenvotia.sync.OrdsStandIn;
import com.fenvotia.sync.SaiviService;
import com.fenvotia.utl.GlobalAreaSingleton;
import com.fenvotia.utl.ImgSaiviExtras;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.zip.CRC32;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InicioActivityTest {

    /**
     * The order matters: index 4 is RECORD_AUDIO, which the start-up and denied-permission tests
     * check.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.RECORD_AUDIO};
    private Application app;
    private Intent home;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        app = RuntimeEnvironment.getApplication();
        home = TestSupport.login("guardia1");
    }

    /**
     * Home screen as it comes up on a first start: it asks for the permissions, the user grants
     * them.
     */
    private InicioActivity start() {
        InicioActivity activity = Robolectric.buildActivity(InicioActivity.class, home).setup().get();
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Request code 1 and five zeros, zero being PackageManager.PERMISSION_GRANTED for each
        // permission.
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[]{0, 0, 0, 0, 0});
        return activity;
    }

    /**
     * The same path goes into all three photo fields, so deleting or exporting one picture touches
     * each field.
     */
    private static VstPro00 visitor(String foto) {
        VstPro00 post = new VstPro00();
        post.setUser("guardia1");
        post.setGafete("P7");
        post.setUrlFoto(foto);
        post.setUrlFoto2(foto);
        post.setUrlFoto3(foto);
        return post;
    }


    @Test
    public void startUpShowsUserLogoOcrProgressAndLocation() throws Exception {
        Bitmap logo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // Client info with an 8x8 logo is set before the screen is built, so the start-up can show
        // it.
        GlobalAreaSingleton.getInstance().setClientInfo(new VstCliente(1, logo));
        ActivityController<InicioActivity> screen = Robolectric.buildActivity(InicioActivity.class, home).setup();
        InicioActivity activity = screen.get();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[4]);
        // Before the permission result the user label is still empty.
        assertEquals("", ((TextView) activity.findViewById(R.id.v_user)).getText().toString());

        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // The network provider is enabled before the result so the start-up can register for its
        // updates.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(app).grantPermissions(PERMISSIONS);
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[]{0, 0, 0, 0, 0});

        assertEquals("<guardia1>", ((TextView) activity.findViewById(R.id.v_user)).getText().toString());
        assertEquals(logo, ((BitmapDrawable) activity.findViewById(R.id.logo).getBackground()).getBitmap());
        TextView tv = activity.findViewById(R.id.tv);
        // The OCR language files are loaded in the background; the label reaches 100% only when
        // the start-up is complete.
        assertTrue(TestSupport.waitFor(() -> tv.getText().toString().equals("100% Inicialización Completada"), 60));
        ProgressBar pb = activity.findViewById(R.id.pb);
        assertEquals(100, pb.getProgress());
        assertEquals(View.GONE, pb.getVisibility());
        File tessdata = new File(Environment.getExternalStorageDirectory(), "tesseract/tessdata");
        // Both language files must be larger than 1,000,000 bytes.
        assertTrue(new File(tessdata, "spa.traineddata").length() > 1000000);
        assertTrue(new File(tessdata, "eng.traineddata").length() > 1000000);

        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(19.4326);
        fix.setLongitude(-99.1332);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        TestSupport.idle();
        // The fix is shown on screen and stored in the singleton as the same latitude and
        // longitude strings.
        assertEquals("lat:19.4326 Long:-99.1332", ((TextView) activity.findViewById(R.id.textGeo)).getText().toString());
        assertEquals("19.4326", GlobalAreaSingleton.getInstance().getLat());
        assertEquals("-99.1332", GlobalAreaSingleton.getInstance().getLng());

        screen.pause().stop().destroy();
        // Destroying the screen removes every location listener it registered.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void aDeniedPermissionLeavesStartUpUnrun() {
        InicioActivity activity = Robolectric.buildActivity(InicioActivity.class, home).setup().get();
        // Only the fifth result is denied, and that alone stops the start-up.
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[]{0, 0, 0, 0, PackageManager.PERMISSION_DENIED});

        assertEquals("RECORD_AUDIO Permission Denied", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) activity.findViewById(R.id.v_user)).getText().toString());
    }

    @Test
    public void resetRemovesPicturesAndRebuildsTheDatabaseFromTheClientStart() throws Exception {
        InicioActivity activity = start();
        DbSaivi db = DbSaivi.getInstance(app);
        String foto = TestSupport.picture("IMG_20261216_101010.jpg");
        assertNotNull(db.addPost(visitor(foto)));
        // 1000 is taken as the starting id when the database is rebuilt, as the id check below
        // shows.
        GlobalAreaSingleton.getInstance().setClientInfo(new VstCliente(1000, null));

        activity.findViewById(R.id.button_ini).performClick();

        assertFalse(new File(foto).exists());
        // The reset deletes the stored picture files and all visitor records.
        assertEquals(0, db.getAllPosts().size());
        assertEquals(Integer.valueOf(1000), db.addPost(visitor(null)).getId());
        ArrayList<VstUOperativa> units = db.getAllPostsUO();
        // The rebuilt database holds two units, DEFAULT and BARRACRUDA, in that order.
        assertEquals(2, units.size());
        assertEquals("DEFAULT", units.get(0).getUnidad());
        assertEquals("BARRACRUDA", units.get(1).getUnidad());
    }

    @Test
    public void usbExportWritesTheDatabaseWithItsMediaAndChecksum() throws Exception {
        // the export is for a site without the web service; its sync would send the visitor
        OrdsStandIn.down();
        try {
            usbExport();
        } finally {
            OrdsStandIn.up();
        }
    }

    private void usbExport() throws Exception {
        InicioActivity activity = start();
        // On a device the app's database lies at this path; Robolectric keeps it elsewhere.
        Path devicePath = Paths.get("/data/data/com.fenvotia/databases");
        // The link replaces whatever is at the device path; deleteIfExists on a link removes the
        // link, not its target.
        Files.createDirectories(devicePath.getParent());
        Files.deleteIfExists(devicePath);
        Files.createSymbolicLink(devicePath, app.getDatabasePath("saivi.db").getParentFile().toPath());
        DbSaivi db = DbSaivi.getInstance(app);
        String foto = TestSupport.picture("IMG_20261216_111111.jpg");
        TestSupport.picture("CRP_20261216_111111.jpg");
        db.addPost(visitor(foto));

        activity.findViewById(R.id.button_usb).performClick();

        // The export lands in RC, two directories above the image directory.
        File rc = new File(ImgSaiviExtras.getImageDirectoryCvs() + "/./../../RC");
        File copy = new File(rc, "saivi.db");
        CRC32 crc = new CRC32();
        crc.update(Files.readAllBytes(copy.toPath()));
        // crc32.db holds the decimal CRC32 of the copied database, which this recomputes over the
        // copy's bytes.
        assertEquals(String.valueOf(crc.getValue()), new String(Files.readAllBytes(new File(rc, "crc32.db").toPath())));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Archivo USB generado [" + copy.getAbsolutePath() + "] size:"));
        try (SQLiteDatabase exported = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor row = exported.rawQuery("SELECT sa_lay_foto_enc64, sa_lay_foto2_enc64, sa_lay_audio_enc64 FROM sa_layout", null)) {
            assertTrue(row.moveToFirst());
            // The first photo column holds the Base64 encoding of the stored picture, the second a
            // non-empty encoding, and the audio column is empty because the visitor has no audio.
            assertEquals(ImgSaiviExtras.obtieneEnc64(foto), row.getString(0));
            assertTrue(row.getString(1).length() > 100);
            assertEquals("", row.getString(2));
        }
    }

    @Test
    public void checkInOutOpensTheQrAppOrItsStorePage() {
        InicioActivity activity = start();
        String qreader = "com.teacapps.barcodescanner";

        // Without the QR reader installed, the tap shows a toast and opens the store page for its
        // package.
        activity.findViewById(R.id.button_checkInOut).performClick();
        assertEquals("QReader app is not installed.", ShadowToast.getTextOfLatestToast());
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + qreader, store.getDataString());

        PackageInfo info = new PackageInfo();
        info.packageName = qreader;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = qreader;
        info.applicationInfo.enabled = true;
        // Installing the package with a launcher activity makes the next tap start that activity
        // instead.
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(qreader, qreader + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);

        activity.findViewById(R.id.button_checkInOut).performClick();
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void operatingUnitsListsAddsAndIgnoresBlank() {
        start();
        Intent intent = new Intent("com.fenvotia.inicio.UnidadOperativaActivity");
        assertEquals(UnidadOperativaActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        UnidadOperativaActivity units = Robolectric.buildActivity(UnidadOperativaActivity.class, intent).setup().get();
        ListView list = units.findViewById(R.id.listview_uo);
        // The list starts with the two units of a fresh database, shown as number, dash, name.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("1 - DEFAULT", list.getAdapter().getItem(0));
        assertEquals("2 - BARRACRUDA", list.getAdapter().getItem(1));

        EditText text = units.findViewById(R.id.editText);
        // A blank name adds nothing.
        text.setText("   ");
        units.findViewById(R.id.btn_agregar).performClick();
        assertEquals(2, list.getAdapter().getCount());

        text.setText("almacen norte");
        units.findViewById(R.id.btn_agregar).performClick();
        // The name is stored and shown in upper case under the next number, 3.
        assertEquals("3 - ALMACEN NORTE", list.getAdapter().getItem(2));
        assertEquals("ALMACEN NORTE", DbSaivi.getInstance(app).getAllPostsUO().get(2).getUnidad());
    }

    @Test
    public void syncJobIsPendingAfterLoginAndCanBeCancelled() throws Exception {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // Login alone leaves the sync job pending, with SaiviService as its service.
        assertTrue(JobSaivi.isJobServiceOn(app));
        assertEquals(SaiviService.class.getName(), scheduler.getAllPendingJobs().get(0).getService().getClassName());

        // The manifest guards the service with BIND_JOB_SERVICE.
        assertEquals(android.Manifest.permission.BIND_JOB_SERVICE, app.getPackageManager()
                .getServiceInfo(new ComponentName(app, SaiviService.class), 0).permission);

        JobSaivi.cancelaJob(app);
        assertFalse(JobSaivi.isJobServiceOn(app));

        ServiceController<SaiviService> service = Robolectric.buildService(SaiviService.class).create();
        // With null parameters, onStartJob returns true and finishes the job without asking to
        // reschedule.
        assertTrue(service.get().onStartJob(null));
        assertTrue(shadowOf(service.get()).getIsJobFinished());
        assertFalse(shadowOf(service.get()).getIsRescheduleNeeded());
    }
}
