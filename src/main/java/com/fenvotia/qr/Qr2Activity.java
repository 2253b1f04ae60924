/*
 * Scans a QR code from an INE card with the ZXing scanner, takes the INE number out of it and
 * looks that number up through DbSaivi. Scan results come back through onActivityResult. The
 * number is shown on screen and kept in GlobalAreaSingleton. When a record already exists, its
 * photo and badge are shown and the button_first step is disabled. For a record that is not
 * active, a "Recontratar" dialog lets the user edit empresa, area, gafete and mail. Confirming
 * copies the stored photos under new timestamped names and saves a new record with addPost.
 */
package com.fenvotia.qr;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.fenvotia.R;
import com.fenvotia.db.DbSaivi;
import com.fenvotia.db.beans.VstPro00;
import com.fenvotia.db.beans.VstUOperativa;
import com.fenvotia.utl.GlobalAreaSingleton;
import com.fenvotia.utl.ImgSaiviExtras;
import com.fenvotia.utl.UtlMisc;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The activity is its own click listener, but only buttonScan is registered with it. button_first
 * gets its own anonymous listener.
 */
public class Qr2Activity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "Qr2Activity";
    /**
     * Starts a scan through onClick(View).
     */
    private Button buttonScan;
    private TextView textViewIne;
    /**
     * Created in onCreate with this activity as host, so the scanner's answer is delivered to this
     * activity's onActivityResult.
     */
    private IntentIntegrator qrScan;
    /**
     * Filled only when "Recontratar" is pressed, as the list of operating units for the unidad
     * spinner. Its order is the order of the spinner entries.
     */
    private List<VstUOperativa> postUO = new ArrayList<>();

    /**
     * Sets up the action bar texts, the scanner and the two buttons. No database work happens
     * until a scan returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr2);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Obtener QR INE");
        getSupportActionBar().setSubtitle("Volver a Inicio");

        buttonScan = findViewById(R.id.buttonScan);
        textViewIne = findViewById(R.id.textIne);
        qrScan = new IntentIntegrator(this);
        qrScan.setBeepEnabled(true);
        // The scanner screen may rotate with the device instead of keeping a fixed orientation.
        qrScan.setOrientationLocked(false);

        buttonScan.setOnClickListener(this);
        // The face photo is the next step of the registration.
        findViewById(R.id.button_first).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.fenvotia.camera.MainActivity");
                // Forwards every extra this activity was started with to the next screen, so data
                // passed in from earlier steps travels on.
                intent.putExtras(getIntent());
                startActivity(intent);
            }
        });
    }

    /**
     * Two kinds of result reach this method: scanner results, which parseActivityResult
     * recognises, and all other request codes, which fall through to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            // A scan that returns no content, such as one the user backed out of, ends with only a
            // toast. No lookup is done.
            if (result.getContents() == null) {
                Toast.makeText(this, "Result Not Found", Toast.LENGTH_LONG).show();
            } else {
                String strResult;
                strResult = result.getContents();
                Log.i(TAG, "QR Content:" + strResult);
                // The whole raw QR text, not just the extracted number, is handed to setClipboard.
                UtlMisc.setClipboard(this, strResult);
                // el numero de INE son los 15 caracteres que siguen a la tercera '/'
                int ini = StringUtils.ordinalIndexOf(strResult, "/", 3);
                int fin = StringUtils.ordinalIndexOf(strResult, "/", 3);

                // The INE number is the 15 characters after the third '/': ini and fin hold the
                // same index, so if that '/' sits at index 20 this takes substring(21, 36). With
                // fewer than three '/' the index is -1 and the first 15 characters are taken.
                // Content too short for the end index gives what there is.
                textViewIne.setText(strResult.substring(ini + 1, Math.min(fin + 16, strResult.length())));


                //================ validando si existe en la BD ====================
                DbSaivi databaseHelper = DbSaivi.getInstance(this);
                // The number shown on screen is stored globally before the lookup. The lookup then
                // reads it back from the singleton, so both always use the same value.
                GlobalAreaSingleton.getInstance().setNumIne(textViewIne.getText().toString());


                VstPro00 vstPro = new VstPro00();
                vstPro.setNumIne(GlobalAreaSingleton.getInstance().getNumIne());
                // A null result from getPostsByIne means no record exists for this number. The
                // branch below depends on that.
                vstPro = databaseHelper.getPostsByIne(vstPro);

                AlertDialog.Builder myDialog = new AlertDialog.Builder(this);

                // With no record, button_first is left as it was, so the registration can go on to
                // the next step.
                if (vstPro == null) {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    myDialog.setTitle("Información");
                    View view = inflater.inflate(R.layout.msgbox, null);
                    TextView textmsg = view.findViewById(R.id.textmsg);
                    textmsg.setText("No se encontro registro previo");
                    myDialog.setView(view);
                    myDialog.setNeutralButton("OK", null);
                    myDialog.setCancelable(false);
                    myDialog.show();
                } else {
                    final String tmpNumIne = vstPro.getNumIne();
                    View view = null;
                    view = getLayoutInflater().inflate(R.layout.salidas_item_baja, null);
                    myDialog.setTitle("¡Registro encontrado! ");
                    // Once a record is found, the next step is blocked. Nothing in this class
                    // enables the button again, even if a later scan finds no record.
                    View btnDialog = findViewById(R.id.button_first);
                    btnDialog.setEnabled(false);

                    final ImageView vb_foto = view.findViewById(R.id.vb_foto);
                    final TextView vb_gafete = view.findViewById(R.id.vb_gafete);
                    final TextView puestoView = view.findViewById(R.id.vb_puesto);

                    vb_foto.setImageBitmap(ImgSaiviExtras.obtieneBitMap(vstPro.getUrlFoto()));
                    String estatus = "";
                    // A status is shown as status, a dash and the first letter of sexo, so "Baja"
                    // with sexo "M..." gives "Baja-M". A null sexo also gives "Activo", whatever
                    // the status is.
                    if (vstPro.getSexo() != null && !vstPro.getStatus().equalsIgnoreCase("En Sitio")) {
                        estatus = vstPro.getStatus() + "-" + vstPro.getSexo().substring(0, 1);
                    } else {
                        estatus = "Activo";
                    }
                    // The first character of the stored gafete is dropped. For example, gafete
                    // "G123" with status "Baja-M" shows "Id:123 [Baja-M]".
                    vb_gafete.setText("Id:" + vstPro.getGafete().substring(1) + " [" + estatus + "]");
                    //cuando se encuentra el registro
                    myDialog.setView(view);
                    // A null listener just closes the dialog.
                    myDialog.setNegativeButton("OK", null);
                    // Only an estatus of exactly "Activo" (any case) hides Recontratar: a visitor
                    // still "En Sitio" is shown as active whatever its sexo.
                    if (!estatus.equalsIgnoreCase("activo")) {
                        myDialog.setPositiveButton("Recontratar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {


                                DbSaivi databaseHelper = DbSaivi.getInstance(Qr2Activity.this);
                                // Reloads every unit record each time the rehire dialog opens, so
                                // the spinner reflects the database at that moment.
                                postUO = databaseHelper.getAllPostsUO();
                                postUO = databaseHelper.getAllPostsUO();
                                //---- cargando los datos de las unidades ----


                                Iterator it = postUO.iterator();
                                // Holds only the unidad names, index for index with postUO.
                                List<String> ulista = new ArrayList<String>();
                                while (it.hasNext()) {
                                    ulista.add(((VstUOperativa) it.next()).getUnidad());
                                }

                                //=========== actualizar db
                                final VstPro00 vstProTmp[] = {new VstPro00()};
                                // The record is fetched again by its INE number rather than
                                // reusing vstPro. The one-element array lets the Confirmar
                                // listener below replace the object held in it.
                                vstProTmp[0].setNumIne(tmpNumIne);
                                vstProTmp[0] = databaseHelper.getPostsByIne(vstProTmp[0]);
                                // The copy sent to addPost carries no id, no baja user, no baja or
                                // record date and no sexo, and its sync field is set to "3".
                                vstProTmp[0].setId(null);
                                vstProTmp[0].setUserBaja(null);
                                vstProTmp[0].setFecha(null);
                                vstProTmp[0].setFechaBaja(null);
                                vstProTmp[0].setSexo(null);
                                vstProTmp[0].setSync("3");


                                AlertDialog.Builder alt_bld = null;
                                alt_bld = new AlertDialog.Builder(Qr2Activity.this);
                                View view = getLayoutInflater().inflate(R.layout.item_alta, null);
                                alt_bld.setTitle("Recontratación");
                                alt_bld.setView(view);

                                TextView txtVw;
                                Spinner spin;

                                // The empresa text starts as the stored empresa, but the matching
                                // spinner lists unit names, and the spinner's choice overwrites
                                // this text.
                                final TextView empresaText = txtVw = view.findViewById(R.id.empresa);
                                spin = view.findViewById(R.id.uni_spinner);

                                txtVw.setText(vstProTmp[0].getEmpresa());

                                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(Qr2Activity.this, R.layout.spinner_layout, ulista);

                                spin.setAdapter(dataAdapter); // Set the custom adapter to the spinner

                                if (vstProTmp[0].getEmpresa() != null) {
                                    // Preselects the stored empresa only when it is non-null,
                                    // using its position among the unidad names.
                                    int spinnerPosition = dataAdapter.getPosition(vstProTmp[0].getEmpresa());
                                    spin.setSelection(spinnerPosition);
                                }
                                // Picking a unit writes its name into empresaText. Confirmar saves
                                // that text as empresa.
                                spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        empresaText.setText(( String ) parent.getItemAtPosition(position));
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {
                                        // Another interface callback
                                    }

                                });

                                //------------------------------------------------
                                // OBJETO: Spinner area
                                //------------------------------------------------
                                txtVw = view.findViewById(R.id.area);
                                // A final reference is needed so the area spinner's listener can
                                // write into this field.
                                final TextView areaText = txtVw;
                                txtVw.setText(vstProTmp[0].getArea());
                                // Area choices come from the areas_array resource, not from the
                                // database.
                                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(Qr2Activity.this,
                                        R.array.areas_array, R.layout.spinner_layout);


                                Spinner spin1 = view.findViewById(R.id.area_list);
                                spin1.setAdapter(adapter);
                                if (vstProTmp[0].getArea() != null) {
                                    int spinnerPosition = adapter.getPosition(vstProTmp[0].getArea());
                                    spin1.setSelection(spinnerPosition);
                                }
                                // Picking an area writes it into areaText, which Confirmar saves
                                // as area.
                                spin1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        areaText.setText(( String ) parent.getItemAtPosition(position));
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {
                                        // Another interface callback
                                    }

                                });

                                // The gafete is shown in full here, including the first character
                                // that the earlier dialog hides, and it can be edited.
                                EditText txtVwGaf = view.findViewById(R.id.gafete);
                                txtVwGaf.setText(vstProTmp[0].getGafete());

                                EditText txtVwE = view.findViewById(R.id.eMail);


                                txtVwE.setText(vstProTmp[0].getMail());

                                // The form closes only through Confirmar or Cancelar, not by
                                // tapping outside it or pressing back.
                                alt_bld.setCancelable(false);

                                alt_bld.setPositiveButton("Confirmar",
                                        new DialogInterface
                                                .OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                //----- guarda cambios
                                                vstProTmp[0].setEmpresa(empresaText.getText().toString());
                                                // The values are read when Confirmar is pressed, so
                                                // they include every spinner choice and edit made
                                                // since the form opened.
                                                vstProTmp[0].setArea(areaText.getText().toString());
                                                vstProTmp[0].setGafete(txtVwGaf.getText().toString());
                                                vstProTmp[0].setMail(txtVwE.getText().toString());

                                                // A minute-level timestamp. The suffixes 00, 01 and
                                                // 02 added below keep the three new photo names
                                                // apart within the same minute.
                                                String strDate = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.getDefault()).format(new Date());
                                                //----- copia las fotos con un nombre nuevo
                                                int posIni = 0;

                                                // New names keep everything up to the character
                                                // after the first "IMG" and replace the rest. For
                                                // example, "a/IMG_abc.jpg" has "IMG" at 2, so it
                                                // keeps "a/IMG_" and becomes "a/IMG_" + strDate +
                                                // "00.jpg".
                                                String baseName = "";
                                                baseName = vstProTmp[0].getUrlFoto();
                                                posIni = baseName.indexOf("IMG");
                                                vstProTmp[0].setUrlFoto(vstProTmp[0].getUrlFoto().substring(0,posIni+4)+strDate+"00.jpg");
                                                try {
                                                    // A failed copy is only printed. The record is still
                                                    // saved with the new path.
                                                    FileUtils.copyFile(new File(baseName), new File(vstProTmp[0].getUrlFoto()));
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }



                                                baseName = vstProTmp[0].getUrlFoto2();
                                                posIni = baseName.indexOf("IMG");
                                                vstProTmp[0].setUrlFoto2(vstProTmp[0].getUrlFoto2().substring(0,posIni+4)+strDate+"01.jpg");
                                                try {
                                                    // For the second and third photos, only the files
                                                    // whose paths have every "IMG" replaced by "CRP" are
                                                    // copied. The new path stored in the record still
                                                    // uses "IMG".
                                                    FileUtils.copyFile(new File(baseName.replace("IMG", "CRP")), new File(vstProTmp[0].getUrlFoto2().replace("IMG", "CRP")));
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }


                                                baseName = vstProTmp[0].getUrlFoto3();
                                                posIni = baseName.indexOf("IMG");
                                                vstProTmp[0].setUrlFoto3(vstProTmp[0].getUrlFoto3().substring(0,posIni+4)+strDate+"02.jpg");
                                                try {
                                                    FileUtils.copyFile(new File(baseName.replace("IMG", "CRP")), new File(vstProTmp[0].getUrlFoto3().replace("IMG", "CRP")));
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                                // Saves the edited copy as a new record. The
                                                // returned object replaces the one in the array.
                                                vstProTmp[0] = databaseHelper.addPost(vstProTmp[0]);
                                            }
                                        });
                                //----------------------------------
                                alt_bld.setNegativeButton("Cancelar",
                                        new DialogInterface
                                                .OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.dismiss();
                                            }
                                        });
                                // The form opens on top of the record dialog, which was already
                                // dismissed by its button.
                                AlertDialog alert = alt_bld.create();
                                alert.show();


                            }
                        });
                    }

                    AlertDialog alert = myDialog.create();
                    alert.show();
                    // Tapping the badge text lists every entry of motivo_array except the first,
                    // one per line, in a toast.
                    vb_gafete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Index 0 of the array is skipped, which makes the copy one element
                            // shorter than the resource.
                            String[] motivos = Arrays.copyOfRange(getResources().getStringArray(R.array.motivo_array), 1, getResources().getStringArray(R.array.motivo_array).length);
                            Toast.makeText(Qr2Activity.this, TextUtils.join("\n", motivos), Toast.LENGTH_LONG).show();
                        }
                    });
                }
                // Runs for every non-empty scan, whether or not a record was found.
                Log.i("SaiviQR:", result.getContents());

            }
        } else {
            // Only request codes that parseActivityResult does not recognise reach the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Opens the ZXing scanner screen. Its result comes back later through onActivityResult, not
     * from this call.
     */
    @Override
    public void onClick(View view) {
        //initiating the qr code scan
        qrScan.initiateScan();
    }
}
