/*
 * Screen where a visitor's record is finished. It shows the face and ID photos whose paths arrive
 * as intent extras, lets the operator pick a unit and an area, record and replay a voice note, and
 * enter a badge and an email. On a confirmed submit it merges the form with values held in
 * GlobalAreaSingleton (OCR names, location, vehicle id) into a VstPro00, stores it through DbSaivi
 * and shows the stored id. A driver record links the vehicle row to the new id, and a vehicle
 * entry advances the shared occupant counter. Earlier screens must have filled the global area
 * before onCreate runs.
 */
package com.fenvotia.profiles;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.fenvotia.R;
import com.fenvotia.db.DbSaivi;
import com.fenvotia.db.beans.VstAuto00;
import com.fenvotia.db.beans.VstPro00;
import com.fenvotia.db.beans.VstUOperativa;
import com.fenvotia.utl.GlobalAreaSingleton;
import com.fenvotia.utl.ImgSaiviExtras;
import com.fenvotia.utl.WavClass;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

//User enters all visitor data
public class Profile2Activity extends AppCompatActivity {
    private static final String TAG = "Profile2Activity";
    /**
     * Does the voice-note recording; it is built in onCreate, and onRecord and onDestroy call it
     * without a null check.
     */
    WavClass wavObj = null;

    /**
     * Each flag tells what the next click of its button does: true means start, and the click
     * listener flips it after acting.
     */
    boolean mStartRecording = true;
    boolean mStartPlaying = true;
    /**
     * Path of the last finished voice note, taken from wavObj when recording stops; it stays null
     * until then, which blocks playback, and submit stores it as the record's audio URL even when
     * null.
     */
    private String audiofileName = null;
    private MediaRecorder recorder = null;
    private MediaPlayer player = null;

    /**
     * Record being built; submitProcess01Dat00 fills it and addPost's return value replaces it, so
     * after saving it carries the stored row's id.
     */
    private VstPro00 post_i=new VstPro00();
    /**
     * Units loaded in onCreate; its order matches the positions of the unit spinner.
     */
    private List<VstUOperativa> postUO = new ArrayList<>();

    /**
     * Starting only asks wavObj to record; stopping also reads the finished file's path, so
     * audiofileName changes only on a stop.
     */
    private void onRecord(boolean start) {
        if (start) {
            wavObj.startRecording();
        } else {
            wavObj.stopRecording();
            audiofileName = wavObj.getAudioFile();
        }
    }

    /**
     * Both starting and stopping are refused, with a log line giving the reason, when no note has
     * been recorded yet or its file no longer exists.
     */
    private void onPlay(boolean start) {
        Log.i(TAG,"onPlay:File name to play:"+audiofileName);
        if (audiofileName == null) {
            Log.i(TAG,":onPlay:File name to play is null:"+audiofileName);
            return;
        }
        File audioFileExist = new File(audiofileName);
        if (!audioFileExist.exists()) {
            Log.i(TAG,":onPlay:File name to play not exist:"+audiofileName);
            return;
        }
        Log.i(TAG,":onPlay:File name to play length:"+audioFileExist.length());
        if (start) {
            startPlaying();
        } else {
            stopPlaying();
        }

    }

    /**
     * A new MediaPlayer is made for each play; prepare runs synchronously on the UI thread. On
     * IOException only a log line is written, and the player stays set until stopPlaying or onStop
     * releases it.
     */
    private void startPlaying() {
        Log.i(TAG,":startPlaying:File name to play:"+audiofileName);
        player = new MediaPlayer();
        try {
            player.setDataSource(audiofileName);
            player.prepare();
            player.start();
        } catch (IOException e) {
            Log.e(TAG, "prepare() failed");
        }
    }

    /**
     * Clearing the field after release keeps onStop from releasing the same player a second time.
     */
    private void stopPlaying() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void startRecording() {
        audiofileName = ImgSaiviExtras.getOutputMediaFile(3).getAbsolutePath();
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setOutputFile(audiofileName);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try {
            recorder.prepare();
        } catch (IOException e) {
            Log.e(TAG, "prepare() failed");
        }
        recorder.start();
    }

    private void stopRecording() {
        recorder.stop();
        recorder.release();
        recorder = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }

        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * A voice note still being recorded when the screen goes away is stopped, so the microphone
     * is not kept.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        wavObj.stopRecording();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Everything below is wired once per creation; handlers capture the final locals, so they
        // see the views and extras of this instance.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile2);

        // The recorder gets a working directory and a target file path from ImgSaiviExtras; the
        // finished note's path is read back from it in onRecord.
        wavObj = new WavClass(ImgSaiviExtras.getImageDirectoryCvs(), ImgSaiviExtras.getOutputMediaFile(4).getAbsolutePath());

        // Get the global data area ...
        final GlobalAreaSingleton globalArea = GlobalAreaSingleton.getInstance();
        globalArea.setTitBar("Cara");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Poner titular si la composición es vehicular
        if (globalArea.getTipoEntrada().equalsIgnoreCase("3")) {
            this.getSupportActionBar().setTitle("Recepción: " + globalArea.getCurrOcupante() + " de " + globalArea.getNumOcupantes());
        } else {
            this.getSupportActionBar().setTitle("Registro");
        }
        this.getSupportActionBar().setSubtitle("Volver a la camara");

        // Get data from the calling activity
        final Bundle extras = getIntent().getExtras();
        // Get the entry type
        final String tipoEntrada = extras.getString("TipoEntrada");
        // Get the paths of the image files
        final String urlFotoIdentRostro = extras.getString("urlFotoIdentRostro");
        final String urlFotoIdentAnverso = extras.getString("urlFotoIdentAnverso");
        final String urlFotoIdentReverso = extras.getString("urlFotoIdentReverso");
        final Button submitButton = findViewById(R.id.button_submit);
        final Button recordButton = findViewById(R.id.record_button);
        final Button playButton = findViewById(R.id.play_button);
        final TextView gafeteTextView = findViewById(R.id.gafete);
        final TextView empresaTv = findViewById(R.id.empresa);
        final TextView areaTv = findViewById(R.id.area);
        final Spinner unidades = findViewById(R.id.unidades);
        TextView msgEmpresa = findViewById(R.id.msg_empresa);
        msgEmpresa.setText("Unidad");
        // msg3 and txtVw are the same views as empresaTv and areaTv, found again by id; the
        // spinner listeners below overwrite their text.
        TextView msg3 = findViewById(R.id.empresa);
        msg3.setHint("*Unidad a la que pertenece");


        TextView txtVw = findViewById(R.id.area);
        txtVw.setText("Puesto");
        txtVw.setHint("*Puesto que desempeña");

        //Loading area operativa
        final DbSaivi databaseHelper = DbSaivi.getInstance(this);
        databaseHelper.getAllPostsUO();
        // Each unit's name is collected in list order as a spinner label, so position n of the
        // spinner is postUO entry n; an empty table gives an empty spinner.
        this.postUO = databaseHelper.getAllPostsUO();
        Iterator<VstUOperativa> uIterator = this.postUO.iterator();
        List<String> ulista = new ArrayList<>();

        while (uIterator.hasNext()) {
            ulista.add(uIterator.next().getUnidad());
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, R.layout.spinner_layout, ulista);
        unidades.setAdapter(dataAdapter);
        unidades.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Android reports the spinner's initial selection too, so the first unit's name is
            // copied into the unit field as soon as the list is laid out.
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                empresaTv.setText(
                        (String) parent.getItemAtPosition(position)
                );
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ImageView iv_foto = findViewById(R.id.ap2_foto);
        ImageView iv_foto2 = findViewById(R.id.ap2_foto2);
        ImageView iv_foto3 = findViewById(R.id.ap2_foto3);

        RadioButton r1 = findViewById(R.id.Tipo1);
        RadioButton r2 = findViewById(R.id.Tipo2);
        RadioButton r3 = findViewById(R.id.Tipo3);
       
        // A person entry ("1" in the extras) allows only Tipo1. Any other entry preselects Tipo2,
        // bars Tipo1, and bars Tipo3 when the vehicle has a single occupant.
        if (tipoEntrada.equalsIgnoreCase("1")) {
            r1.setChecked(true);
            r2.setEnabled(false);
            r3.setEnabled(false);
        } else {
            r1.setEnabled(false);
            r2.setChecked(true);
            if ( globalArea.getNumOcupantes() == 1) {
               r3.setEnabled(false);
            }
        }

        iv_foto.setImageBitmap(ImgSaiviExtras.obtieneBitMap(urlFotoIdentRostro));
        // The document previews load the files named with every "IMG" swapped for "CRP", e.g.
        // ".../IMG_01.jpg" becomes ".../CRP_01.jpg", while submit stores the unswapped paths.
        iv_foto2.setImageBitmap(ImgSaiviExtras.obtieneBitMap(urlFotoIdentAnverso.replace("IMG", "CRP")));
        iv_foto3.setImageBitmap(ImgSaiviExtras.obtieneBitMap(urlFotoIdentReverso.replace("IMG", "CRP")));



        /***************Start AREAS array ********************/
        final Spinner dropdown = findViewById(R.id.area_list);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.areas_array, R.layout.spinner_layout);

        dropdown.setAdapter(adapter);
        dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing "No Capturado" (any case) leaves the area field as it was instead of
                // writing that label into it.
                if (!( (String) parent.getItemAtPosition(position)).equalsIgnoreCase("No Capturado")) {
                    areaTv.setText(
                            (String) parent.getItemAtPosition(position)
                    );
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        /***************End AREAS array **********************/

        recordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The toast shows the label before it changes, i.e. the action this click
                // performs; the flag is flipped only after onRecord and the relabel.
                Toast.makeText(getApplicationContext(),
                        recordButton.getText().toString(),
                        Toast.LENGTH_SHORT).show();

                onRecord(mStartRecording);
                if (mStartRecording) {
                    recordButton.setText("Detener Grabación");
                } else {
                    recordButton.setText("Iniciar Grabación");
                }
                mStartRecording = !mStartRecording;
            }

        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no finished recording the click does nothing and the flag stays unchanged.
                if (audiofileName == null) {
                    Log.i(TAG,":playButton.setOnClickListener:File name to play is null:"+audiofileName);
                    return;
                }
                Toast.makeText(getApplicationContext(),
                        playButton.getText().toString(),
                        Toast.LENGTH_SHORT).show();
                onPlay(mStartPlaying);
                if (mStartPlaying) {
                    playButton.setText("Detener Voz");
                } else {
                    playButton.setText("Iniciar Voz");
                }
                mStartPlaying = !mStartPlaying;
            }
        });



        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                // Validation runs before the confirmation dialog, so a failed field only shows its
                // error and no dialog opens.
                if(!submitProcess00Val00()){return;}

                // Confirmar información
                final AlertDialog.Builder cBuilder = new AlertDialog.Builder(
                        Profile2Activity.this);
                cBuilder.setTitle("Confirmación");
                cBuilder.setMessage("¿La información ha sido verificada?");
                cBuilder.setNegativeButton("Cancelar",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        });

                cBuilder.setPositiveButton("Aceptar",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                // The inputs are locked before saving so the same screen cannot
                                // submit a second record.
                                submitButton.setEnabled(false);
                                gafeteTextView.setEnabled(false);
                                empresaTv.setEnabled(false);
                                areaTv.setEnabled(false);

                                post_i=submitProcess01Dat00(post_i);
                                // The record is built from the form and global area, then replaced
                                // by what addPost returns, whose id the message dialog shows.
                                post_i = databaseHelper.addPost(post_i);

                             
                                //Agregar identificador conductor en auto con placas
                                if (post_i.getTipo().equalsIgnoreCase("2")){
                                    GlobalAreaSingleton globalArea = GlobalAreaSingleton.getInstance();
                                    // The vehicle row is reloaded by the id saved in the global
                                    // area and its IdReg set to the new record's id; updateAuto's
                                    // row count is only logged when it equals 1.
                                    VstAuto00 auto = new VstAuto00();
                                    auto.setId(globalArea.getRegIdAuto());
                                    auto=databaseHelper.getAuto(auto);
                                    auto.setIdReg(post_i.getId());

                                    int ires = databaseHelper.updateAuto(auto);
                                    if (ires==1){
                                        Log.i(getString(R.string.app_name), "Profile2Activy: Actualiza auto para id relacionado con conductor.");
                                    }
                                }


                                // This check uses the intent's TipoEntrada, while the record's
                                // type came from the global area's; the plate dialog and occupant
                                // counter follow the extras value.
                                String tipoEntrada = extras.getString("TipoEntrada");
                                Log.i(getString(R.string.app_name), "Profile2Activy: Tipo entrada desde el extra = " + tipoEntrada);
                                //message
                                submitProcessMsgPro(post_i);
                                if (tipoEntrada.equalsIgnoreCase("3")){
                                    submitProcessMsgAuto();
                                }

                            }
                        });
                final AlertDialog adiag = cBuilder.create();
                adiag.show();
            }
        });

    }

    /**
     * Checks stop at the first failure, in this order: email empty, badge empty, email not
     * matching Patterns.EMAIL_ADDRESS; unit and area are not checked. Returns true only when all
     * pass.
     */
    private boolean submitProcess00Val00(){
        final TextView gafeteTextView = findViewById(R.id.gafete);
        final TextView empresaTv = findViewById(R.id.empresa);
        final TextView areaTv = findViewById(R.id.area);
        final TextView eMail = findViewById(R.id.eMail);

        if (TextUtils.isEmpty(eMail.getText())) {
            eMail.setError("El dato es requerido.");
            return false;
        }
        if (TextUtils.isEmpty(gafeteTextView.getText())) {
            gafeteTextView.setError("El dato es requerido.");
            return false;
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(eMail.getText()).matches()) {
            eMail.setError("email mal formado.");
            return false;
        }

        return true;
    }
    /**
     * Fills the given record from extras, form fields, global area and device data and returns it;
     * with no extras it returns null and sets nothing.
     */
    private VstPro00 submitProcess01Dat00(VstPro00 post_i){
        final Bundle extras = getIntent().getExtras();

        if (extras==null){ return null;}

        final String urlFotoIdentRostro = extras.getString("urlFotoIdentRostro");
        final String urlFotoIdentAnverso = extras.getString("urlFotoIdentAnverso");
        final String urlFotoIdentReverso = extras.getString("urlFotoIdentReverso");

        final TextView gafeteTextView = findViewById(R.id.gafete);
        final TextView empresaTv = findViewById(R.id.empresa);
        final TextView areaTv = findViewById(R.id.area);
        final TextView eMail = findViewById(R.id.eMail);

        // Get the global data area ...
        final GlobalAreaSingleton globalArea = GlobalAreaSingleton.getInstance();

        Log.i(getString(R.string.app_name), "Profile2Activy: Tipo entrada desde el global area = " + globalArea.getTipoEntrada());

        post_i.setNombre("");
        post_i.setMail(eMail.getText().toString());
        post_i.setEmpresa(empresaTv.getText().toString());
        // The subject joins both OCR names with "--", e.g. "ANA" and "RUIZ" give "ANA--RUIZ".
        post_i.setAsunto(globalArea.getOcrNombre() + "--" + globalArea.getOcrNombre2());
        post_i.setVisita(globalArea.getOcrCurp());
        post_i.setArea(areaTv.getText().toString());
        // Badges are stored with a "P" prefix, e.g. "123" becomes "P123".
        post_i.setGafete("P" + gafeteTextView.getText().toString());

        post_i.setIdAuto(globalArea.getRegIdAuto());
        post_i.setUser(globalArea.getUser());
        post_i.setLat(globalArea.getLat());
        post_i.setLng(globalArea.getLng());
        post_i.setOcr(globalArea.getTipoOcr());
        post_i.setTipoIne(globalArea.getTipoDoc());
        // A missing number is stored as "S/N".
        post_i.setNumIne(globalArea.getNumIne() != null ?globalArea.getNumIne() : "S/N");

        post_i.setUrlAudio(audiofileName);

        // Device model and the Settings.Secure ANDROID_ID value tag which handset made the record.
        post_i.setDeviceName (android.os.Build.MODEL);
        String deviceId = Settings.Secure.getString(
                this.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        post_i.setDeviceSerial(deviceId);

        Log.i(getString(R.string.app_name), "Profile2Activy: audiofile = " + audiofileName);


        // A person entry always gets type "1". Otherwise the checked radio decides: Tipo2 gives
        // "2", Tipo3 gives "3", and Tipo1 or no choice leaves the type the record already held.
        if (globalArea.getTipoEntrada().equalsIgnoreCase("1")) {
            //Entrada de persona
            post_i.setTipo("1");
        } else {
            final RadioGroup radioGroup = findViewById(R.id.radioTipo);
            switch (radioGroup.getCheckedRadioButtonId()) {
                case R.id.Tipo2:
                    post_i.setTipo("2");
                    break;
                case R.id.Tipo3:
                    post_i.setTipo("3");
                    break;
                default:
                    break;

            }
        }

        extras.getString("selectedDoc");
        extras.getString("user");
        // The three photo paths are stored as received, with no IMG/CRP swap.
        post_i.setTipoIdent(globalArea.getTipoDoc());
        post_i.setUrlFoto(urlFotoIdentRostro);
        Log.i(getString(R.string.app_name), "Db Rostro:" + post_i.getUrlFoto());
        post_i.setUrlFoto2(urlFotoIdentAnverso);
        Log.i(getString(R.string.app_name), "Db Doc Anv:" + post_i.getUrlFoto2());
        post_i.setUrlFoto3(urlFotoIdentReverso);
        Log.i(getString(R.string.app_name), "Db Doc Rev:" + post_i.getUrlFoto3());
        Log.i(getString(R.string.app_name), "Db user:" + post_i.getUser());
        Log.i(getString(R.string.app_name), "Db Tipo:" + post_i.getTipo());
        //Rutina para muestra de metadatos
        ImgSaiviExtras.showExifMetadata(post_i.getUrlFoto());

        return post_i;
    }
    private void submitProcessMsgPro(VstPro00 post_i){
        // A non-cancelable dialog shows the stored id as "# <id>"; only its OK button closes it.
        LayoutInflater inflater = LayoutInflater.from(Profile2Activity.this);
        View view = inflater.inflate(R.layout.msgbox,null);
        TextView textview=view.findViewById(R.id.textmsg);
        textview.setText("# "+post_i.getId());

        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                Profile2Activity.this);
        alertDialog.setTitle("Identificador Registro");
        alertDialog.setView(view);
        alertDialog.setNeutralButton("OK", null);
        alertDialog.setCancelable(false);
        final AlertDialog alert = alertDialog.create();
        alert.show();
    }
    //More than one people in car
    private void submitProcessMsgAuto(){
        // Shows the plate the visitor was linked to, then moves the shared occupant counter on.
        LayoutInflater  inflater = LayoutInflater.from(Profile2Activity.this);
        GlobalAreaSingleton globalArea = GlobalAreaSingleton.getInstance();
        View view = inflater.inflate(R.layout.msgbox,null);
        TextView textview=view.findViewById(R.id.textmsg);
        textview.setText(globalArea.getNumPlaca());


        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                Profile2Activity.this);
        alertDialog.setTitle("Visitante relacionado con placa");
        alertDialog.setView(view);
        alertDialog.setNeutralButton("OK", null);
        alertDialog.setCancelable(false);
        final AlertDialog alert = alertDialog.create();
        alert.show();

        // After the last occupant the vehicle data resets, e.g. with 3 occupants the counter goes
        // 3 to 4, and 4 > 3 returns the global area to a person entry with no plate, 0 occupants
        // and vehicle id -1.
        globalArea.setCurrOcupante(globalArea.getCurrOcupante() + 1);
        if (globalArea.getCurrOcupante() > globalArea.getNumOcupantes()){
            //Clean comosition data
            globalArea.setTipoEntrada("1"); // Back to regular entry 1persona
            globalArea.setNumOcupantes(0);
            globalArea.setNumPlaca("");
            globalArea.setRegIdAuto(-1);
        }

    }
}
