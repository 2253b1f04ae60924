/*
 * Start screen that asks for five runtime permissions and then runs iniciaApp once they are all
 * held, either straight from onCreate or later from onRequestPermissionsResult. iniciaApp
 * registers for network location updates, loads a Spanish and an English OCR engine on a worker
 * thread that reports 0, 50 and 100 percent through the handler, resets the per-visit fields of
 * GlobalAreaSingleton, opens the local database and starts sync, then wires the buttons.
 * GlobalAreaSingleton is the shared state: onLocationChanged and iniciaApp write coordinates into
 * it, and the intent extras supply user and pass. The export button encodes pending media into the
 * database, copies the database file to a folder and writes a CRC32 file next to the copy.
 */
package com.fenvotia.inicio;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.fenvotia.R;
import com.fenvotia.db.DbSaivi;
import com.fenvotia.db.beans.VstPro00;
import com.fenvotia.sync.JobSaivi;
import com.fenvotia.sync.Sync;
import com.fenvotia.utl.GlobalAreaSingleton;
import com.fenvotia.utl.ImgSaiviExtras;
import com.fenvotia.utl.OcrSingleton;
import com.fenvotia.utl.OcrSingletonEng;
import com.fenvotia.utl.UtlMisc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;

/**
 * @Descripción VIEW
 *     Esta Vista invoca a:
 *        SalidasActivity
 *        Qr2Activity (Identificación por foto de cara)
 *
 *     Borrar Imagenes y reiniciar la base de datos local
 *
 */
public class InicioActivity extends AppCompatActivity implements LocationListener {


    /**
     * Minimum movement in meters that the location manager must see before it delivers another
     * update.
     */
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters
    /**
     * 1000 ms × 60 × 1 = 60000 ms, the minimum interval between location updates.
     */
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1; // 1 minute

    /**
     * Assigned only in iniciaApp, so it stays null if permissions were never granted; onDestroy
     * checks it before removing updates.
     */
    protected LocationManager locationManager;
    protected boolean gps_enabled, network_enabled;

    protected Context context;
    String lat;
    String provider;
    protected String latitude,longitude;
    private static final String TAG = "InicioActivity";
    /**
     * Export folder for the database copy. Appending "/./../../RC" to the CVS image directory
     * points two levels above it, so /a/b/c becomes /a/RC.
     */
    private static final String pathNameCvs = ImgSaiviExtras.getImageDirectoryCvs() +"/./../../RC";

    /**
     * GPS Info
     */
    @Override
    public void onLocationChanged(Location location) {

        // The listener is registered on the main thread without a Looper, so callbacks arrive on
        // the main thread and views can be updated directly.
        TextView geoTw = findViewById(R.id.textGeo);

        latitude = String.valueOf(location.getLatitude());
        longitude = String.valueOf(location.getLongitude());
        geoTw.setText("lat:" + latitude + " Long:" + longitude);
        // Latest coordinates are stored as strings and overwrite any last-known fix that iniciaApp
        // stored earlier.
        GlobalAreaSingleton.getInstance().setLat(latitude);
        GlobalAreaSingleton.getInstance().setLng(longitude);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops location callbacks to this activity once it is destroyed; the null check covers
        // the case where iniciaApp never ran.
        if (locationManager != null)
            locationManager.removeUpdates(this);
        Log.i("Saivi", "Evento Ondestroy." );
    }


    /**
     * Provider and status callbacks only log; they neither clear the stored coordinates nor
     * register again.
     */
    @Override
    public void onProviderDisabled(String provider) {
        Log.d("Latitude","disable");
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d("Latitude","enable:"+provider);

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d("Latitude","status");
    }


    /**
     * Created during field initialization on the main thread, so runnables that the OCR worker
     * posts here run on the UI thread, the only thread allowed to touch views.
     */
    private Handler handler = new Handler();
    /**
     * Static, and reassigned in each onCreate before onResume or the OCR thread uses it.
     */
    private static TextView tv=null;
    private static ProgressBar pb=null;

    private static final int REQUEST_CODE_PERMISSIONS = 1;
    /**
     * onRequestPermissionsResult reads grantResults by position 0 to 4, so this order must stay in
     * step with those checks.
     */
    String[] PERMISSIONS = {
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.RECORD_AUDIO,
    };

    /**
     * Fixed path of the app's database file, which the export copies byte for byte.
     */
    private static final String PathDB_in = "/data/data/com.fenvotia/databases/saivi.db";

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_inicio);

        tv=findViewById(R.id.tv);
        pb=findViewById(R.id.pb);

        // If any permission is missing, iniciaApp is not called here; onRequestPermissionsResult
        // calls it once every checked result is granted.
        if (!hasPermissions(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_CODE_PERMISSIONS);
        } else {
            iniciaApp();
        }
    }

    public void onResume() {
        super.onResume();
        // Clears the status text each time the activity comes to the foreground; the OCR worker
        // may write to it again afterwards.
        tv.setText("");

    }

    private static final int JOB_ID = 1;


    private  void iniciaApp()
    {

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // getting network status
        network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        try {
            if (network_enabled) {
                Log.d("Saivi:","Location Network_enable");

                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,MIN_TIME_BW_UPDATES,MIN_DISTANCE_CHANGE_FOR_UPDATES,this);
            }

            // Fallback order: the last GPS fix is read first. Only when it is null is the last
            // network fix used, and only to fill the singleton if it has no latitude yet. A
            // non-null GPS fix is not stored here.
            final Location myLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            if (myLoc == null) {
                final Location myLoc2 = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (myLoc2 != null) {
                    //Salvar la locacion en el SINGLETON-GLOBAL
                    if ( (GlobalAreaSingleton.getInstance().getLat() == null) ) {
                        GlobalAreaSingleton.getInstance().setLat(String.valueOf(myLoc2.getLatitude()));
                        GlobalAreaSingleton.getInstance().setLng(String.valueOf(myLoc2.getLongitude()));
                        Log.d("Saivi:","NetworkProviderLastKnowLocation: lat:"+myLoc2.getLatitude() + " lon:"+myLoc2.getLongitude());
                    }
                }
            }

        } catch (SecurityException e) {
        }
        // This point is reached even when a location call threw SecurityException, because that
        // exception is ignored; progress bar and text are shown before the OCR load starts.
        pb.setVisibility(View.VISIBLE);
        tv.setVisibility(View.VISIBLE);

        final GlobalAreaSingleton globalArea = GlobalAreaSingleton.getInstance();
        Log.i(getString(R.string.app_name),"InicioActivity: Global Area Creada." );


        ImageView logo = findViewById(R.id.logo);
        // The logo is replaced only when client info holds a bitmap; otherwise the layout's
        // default stays.
        if ( globalArea.getClientInfo().getLogo()!=null ) {
            logo.setBackground(new BitmapDrawable(getResources(), globalArea.getClientInfo().getLogo()));
        }


        /*******************************************************
         * Instanciar los 2 OCRs
         * *******************************************************/
        //------------Instanciar OCR spa
        final InicioActivity activity = this;
        // Builds both OCR engines one after the other off the UI thread, so the screen stays
        // responsive; progress updates go through the handler.
        new Thread(new Runnable() {

                @Override

                public void run() {

                    handler.post(new Runnable() {

                        @Override

                        public void run() {

                            //Set the current progress to progress bar

                            pb.setProgress(0);

                            tv.setText("0%");

                        }

                    });


                    // Spanish engine first; the 50% update is posted only after this constructor
                    // returns, and the English engine is built after that.
                    new OcrSingleton(null, activity, activity, "spa",false);

                    handler.post(new Runnable() {

                        @Override

                        public void run() {

                            //Set the current progress to progress bar

                            pb.setProgress(50);

                            tv.setText("50%");

                        }

                    });


                    //------------Instanciar OCR eng
                    new OcrSingletonEng(null, activity, activity, "eng",false);

                    handler.post(new Runnable() {

                        @Override

                        public void run() {

                            //Set the current progress to progress bar

                            pb.setProgress(100);

                            // The bar is hidden only after both engines have been built.
                            pb.setVisibility(View.GONE);

                            tv.setText("100% Inicialización Completada");

                        }

                    });

                }

        }).start();



        // Logged right after start(), so the OCR engines may still be loading at this point.
        Log.i(getString(R.string.app_name),"InicioActivity: OCR Instancia Creada.");

        Button salReButton = findViewById(R.id.button_sal_rep);
        Button reButton = findViewById(R.id.button_re);
        Button iniButton = findViewById(R.id.button_ini);
        Button usbButton = findViewById(R.id.button_usb);
        TextView v_User = findViewById(R.id.v_user);

        // User and pass come from the launching intent. Without extras, the values already held in
        // the singleton are shown.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            globalArea.setUser(extras.getString("user"));
            globalArea.setPass(extras.getString("pass"));
        }

        v_User.setText("<"+globalArea.getUser()+">");

        v_User.setText("<"+globalArea.getUser()+">");


        int showUnitOperativa = 0;
        Button unitOperativaButton = null;

        Button checkInOutButton = findViewById(R.id.button_checkInOut);

        // Clears per-visit capture state so a new entry starts empty: zero occupants, empty plate,
        // auto id -1 and null occupant and INE values.
        globalArea.setNumOcupantes(0);
        globalArea.setNumPlaca("");
        globalArea.setRegIdAuto(-1);
        globalArea.setIdOcupanteBaja(null);
        globalArea.setNumIne(null);

        // The job check runs only on API 21 (Lollipop) and later, and its result is only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if ( JobSaivi.isJobServiceOn( this ) )
            {
                Log.i("Saivi:","El trabajo de sync se encuentra en la cola de planificacion");
            }
        }

        DbSaivi firstDbAcces = DbSaivi.getInstance(this);
        SQLiteDatabase db = firstDbAcces.getWritableDatabase();
        // Runs on every start with old and new version both 1; the reset button below passes 1 and
        // 2 instead.
        firstDbAcces.onUpgrade(db,1,1);

        Sync newSync = new Sync(this);
        // Sync starts after the database has been opened above.
        newSync.iniciaSync();




        // Face flow: type "1" and title "Cara" are set both in the singleton and as intent extras,
        // so the next screen can read either.
        reButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                globalArea.setTipoEntrada("1");
                globalArea.setTitBar("Cara");
                // Screens are opened by action string, so each target activity must declare an
                // intent filter with that exact action.
                Intent intent = new Intent("com.fenvotia.qr.Qr2Activity");
                intent.putExtra("TitBar", "Cara");
                intent.putExtra("TipoEntrada","1");
                startActivity(intent);
            }
        });

        salReButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent = new Intent("com.fenvotia.inicio.SalidasActivity");
                startActivity(intent);

            }
        });

        // The layout may lack this button, hence the null check before wiring it.
        if (checkInOutButton != null) {
            checkInOutButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openApp(InicioActivity.this, appName , packageName);
                }
            });
        }

        if (showUnitOperativa != 0) {
            unitOperativaButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Toast.makeText(getApplicationContext(), "Audio Record ...", Toast.LENGTH_SHORT).show();

                    Intent intent = new Intent("com.fenvotia.bio.voice.VoiceRecorder");
                    intent.putExtra("TitBar", "");
                    intent.putExtra("TipoEntrada","");
                    startActivity(intent);
                }
            });
        }

        iniButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Errors while deleting images or CVS files are ignored so that the database reset
                // below still runs.
                Toast.makeText(getApplicationContext(), "Inicializando...", Toast.LENGTH_SHORT).show();
                //Borrar imgs en memoria
                try {
                    ImgSaiviExtras.delAllImages(InicioActivity.this);
                    ImgSaiviExtras.deleteFilesCvs();
                }catch (Exception ex) {}
                //Reiniciar BD local
                DbSaivi firstDbAcces = DbSaivi.getInstance(InicioActivity.this);
                SQLiteDatabase db = firstDbAcces.getWritableDatabase();
                firstDbAcces.onUpgrade(db,1,2);
            }

        });


        usbButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                VstPro00 v00;
                File inputFile;
                File outputFile = null;
                File outputFile_crc32;
                long checkSum;

                Toast.makeText(getApplicationContext(), "Genera Archivo USB ...", Toast.LENGTH_SHORT).show();

                DbSaivi firstDbAcces = DbSaivi.getInstance(InicioActivity.this);
                // Posts selected with the value "3" each get their photos and audio base64-encoded
                // and saved before the file copy, so the exported database contains that data.
                ArrayList<VstPro00> backPost = firstDbAcces.getAllPostsXSync("3");

                Iterator<VstPro00> resultadosPost= backPost.iterator();
                if (!resultadosPost.hasNext()) {
                    Log.i(TAG,"SyncPost Nothing to do.");
                }

                if (resultadosPost.hasNext()) {
                    do {
                        v00 = resultadosPost.next();

                        v00.setEnc64Foto(ImgSaiviExtras.obtieneEnc64(v00.getUrlFoto()));
                        // The second and third photos are read from a path with every "IMG"
                        // replaced by "CRP", so .../IMG_01.jpg is read as .../CRP_01.jpg.
                        v00.setEnc64Foto2(ImgSaiviExtras.obtieneEnc64_3(v00.getUrlFoto2().replace("IMG","CRP")));
                        v00.setEnc64Foto3(ImgSaiviExtras.obtieneEnc64_3(v00.getUrlFoto3().replace("IMG","CRP")));
                        v00.setEnc64Audio(ImgSaiviExtras.obtieneEnc64_3(v00.getUrlAudio()));

                        firstDbAcces.updateEnc64(v00);
                    } while (resultadosPost.hasNext());

                    // forceMkdir also creates missing parent folders; if it throws, the copy and
                    // checksum are skipped.
                    try {
                        FileUtils.forceMkdir(new File(pathNameCvs));
                        inputFile = new File( PathDB_in );
                        outputFile = new File(pathNameCvs + "/saivi.db");
                        outputFile_crc32 = new File(pathNameCvs + "/crc32.db");

                        try {
                            // The third argument keeps the source file's last-modified date on the
                            // copy.
                            FileUtils.copyFile(inputFile, outputFile, true);
                            // CRC32 is computed on the copy, not the source, and written as
                            // decimal text to crc32.db beside it.
                            checkSum = FileUtils.checksumCRC32(outputFile);
                            Log.i(TAG,"CheckSum:" + checkSum + " str:" + String.valueOf(checkSum));
                            FileUtils.write(outputFile_crc32, String.valueOf(checkSum));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Shows the exported path together with the copy's size in readable units.
                    if (outputFile != null) {
                        Toast.makeText(getApplicationContext(), "Archivo USB generado ["+outputFile.getAbsolutePath()+"] size:"+
                                        UtlMisc.humanReadableByteCount(outputFile.length(),false),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Name shown in toasts and package launched by the check-in/out button through openApp.
     */
    String appName = "QReader";
    String packageName = "com.teacapps.barcodescanner";

    public static void openApp(Context context, String appName, String packageName) {
        Log.i("Saivi:","context:"+context.getPackageName());
        if (isAppInstalled(context, packageName)) {
            if (isAppEnabled(context, packageName)) {
                context.startActivity(context.getPackageManager().getLaunchIntentForPackage(packageName));
            }
            else {
                Toast.makeText(context, appName + " app is not enabled.", Toast.LENGTH_SHORT).show();
            }
        }
        else {
            Toast.makeText(context, appName + " app is not installed.", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://details?id="+packageName));
            context.startActivity(intent);
        }
    }

    private static boolean isAppInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // Lookup success means the package is installed; NameNotFoundException is the
            // not-installed signal.
            packageManager.getPackageInfo(packageName,
                    PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static boolean isAppEnabled(Context context, String packageName) {
        boolean appStatus = false;
        try {
            // Returns false when the lookup throws or returns null, and otherwise the enabled
            // flag.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, 0);
            if (ai != null) {
                appStatus = ai.enabled;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appStatus;
    }

    /**
     * Requests one permission only when it is currently denied; otherwise it just shows a toast.
     */
    public void checkPermission(String permission, int requestCode)
    {
        if(ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED){

            // Requesting the permission
            ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
        }
        else {
            Toast.makeText(this, "Permission already granted", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts true, and any denied entry below sets it false, so iniciaApp runs only when all
        // five checked positions are granted.
        boolean RequestPermission = true;

        if (requestCode == REQUEST_CODE_PERMISSIONS)
        {
            // Checking whether user granted the permission or not.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Camera Permission Granted", Toast.LENGTH_SHORT).show();

            }
            else {
                // Showing the toast message
                Toast.makeText(this, "Camera Permission Denied", Toast.LENGTH_SHORT).show();
                RequestPermission=false;
            }
        }
        if (requestCode == REQUEST_CODE_PERMISSIONS)
        {
            // Checking whether user granted the permission or not.
            if (grantResults.length > 0 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Storage Permission Granted", Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(this, "Storage Permission Denied", Toast.LENGTH_SHORT).show();
                RequestPermission=false;
            }
        }

        if (requestCode == REQUEST_CODE_PERMISSIONS)
        {
            // Checking whether user granted the permission or not.
            if (grantResults.length > 0 && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "ACCESS_FINE_LOCATION Permission Granted", Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(this, "Camera Permission Denied", Toast.LENGTH_SHORT).show();
                RequestPermission=false;
            }
        }

        if (requestCode == REQUEST_CODE_PERMISSIONS)
        {
            // Checking whether user granted the permission or not.
            if (grantResults.length > 0 && grantResults[3] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "ACCESS_FINE_LOCATION Permission Granted", Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(this, "ACCESS_COARSE_LOCATION Permission Denied", Toast.LENGTH_SHORT).show();
                RequestPermission=false;
            }
        }

        if (requestCode == REQUEST_CODE_PERMISSIONS)
        {
            // Checking whether user granted the permission or not.
            if (grantResults.length > 0 && grantResults[4] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "RECORD_AUDIO Permission Granted", Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(this, "RECORD_AUDIO Permission Denied", Toast.LENGTH_SHORT).show();
                RequestPermission=false;
            }
        }

        if (RequestPermission) {
            iniciaApp();
        }
    }

    /**
     * Check Permissions
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        // A null context or null list counts as having all permissions; otherwise the loop returns
        // false at the first permission not granted.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }


}
