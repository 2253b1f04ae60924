/*
 * Lists the rows returned by DbSaivi's getAllPostsAutos and records their exit. reloadLIstView
 * loads every row into posts, keeps a full copy in postsOld and attaches a new VstArrayAdapter2. A
 * submitted search filters through the adapter, and emptying the query restores postsOld. Tapping
 * a row whose status is not baja opens a BajaDialogFragment. doPositiveClick takes a row, an exit
 * type and a reason index, stamps and saves the exit, and adjusts the linked vehicle record, while
 * trVstAuto closes a vehicle and reloads the list.
 */
package com.fenvotia.inicio;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.fenvotia.R;
import com.fenvotia.db.DbSaivi;
import com.fenvotia.db.beans.VstAuto00;
import com.fenvotia.db.beans.VstPro00;
import com.fenvotia.utl.GlobalAreaSingleton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class SalidasActivity extends AppCompatActivity {

    ArrayList<VstPro00> posts;
    VstArrayAdapter2 adapter;
    ArrayList<VstPro00> postsOld = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_salidas);
        ListView listView = findViewById(R.id.ListView);

        // Must run before the title line below, which reads posts.size(); the title keeps this
        // first count and is not updated by later reloads.
        reloadLIstView();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Listado de inscritos: " + posts.size());
        getSupportActionBar().setSubtitle("Volver al Inicio");

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {

                final VstPro00 vstPro00  = (VstPro00) parent.getItemAtPosition(position);
                // Rows whose status already equals baja, in any letter case, ignore the tap;
                // getStatus must not be null here.
                if (!vstPro00.getStatus().equalsIgnoreCase("baja")) {
                    BajaDialogFragment newFragment = BajaDialogFragment.newInstance(R.string.baja_fragment, vstPro00);
                    newFragment.setCancelable(false);
                    newFragment.show(getSupportFragmentManager(), "dialog");
                    return;
                }

            }
        });

        SearchView sv = findViewById(R.id.searchView1);
        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String arg0) {
                // Filtering runs in the background and the adapter swaps in the matches when it
                // publishes; returning false leaves the SearchView's default submit handling in
                // place.
                adapter.getFilter().filter(arg0);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Only an emptied box restores the full list; typing alone never filters, only
                // submitting does.
                if (query.contentEquals("")) {
                    adapter.refreshPost(postsOld);
                }

                return false;
            }
        });


        Log.i("Saivi", "ListView Elementos:" + listView.getCount());

    }

    @Override
    public boolean onNavigateUp() {
        finish();
        return true;
    }

    /**
     * The exit is written into vstPro00 in place, so notifyDataSetChanged shows the new status
     * without a reload. tipoBaja becomes the status, and subtipoBaja indexes motivo_array, with -1
     * meaning no reason.
     */
    public void doPositiveClick(VstPro00 vstPro00, String tipoBaja, int subtipoBaja) {

        Calendar c = Calendar.getInstance();
        // Day-month-year with time to milliseconds; the adapter later cuts at the last colon, so
        // rows show hours and minutes only.
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS");
        String formattedDate = df.format(c.getTime());
        String[] motivo_array = getResources().getStringArray(R.array.motivo_array);

        DbSaivi databaseHelper = DbSaivi.getInstance(this);

        vstPro00.setFechaBaja(formattedDate);
        vstPro00.setStatus(tipoBaja);
        vstPro00.setSync("1");
        vstPro00.setUserBaja(GlobalAreaSingleton.getInstance().getUser());
        // The reason is kept in the sexo field and defaults to Desconocida; subtipoBaja must be -1
        // or a valid index, or the array access throws.
        vstPro00.setSexo("Desconocida");
        if (subtipoBaja != -1)
            vstPro00.setSexo(motivo_array[subtipoBaja]);


        Toast.makeText(getApplicationContext(), "Aplicando Baja #" + vstPro00.getId(), Toast.LENGTH_SHORT).show();
        // -- Baja Auto
        VstAuto00 vstAuto;
        // A badge starting with E marks a vehicle row: the vehicle with the same id is loaded and
        // closed by trVstAuto, which also reloads the list. The badge must be non-empty for
        // substring(0, 1).
        if (vstPro00.getGafete().substring(0, 1).equalsIgnoreCase("E")) {
            vstAuto = new VstAuto00();
            vstAuto.setId(vstPro00.getId());
            vstAuto = databaseHelper.getAuto(vstAuto);
            Log.i("Saivi", "Auto personas en sitio -->" + vstAuto.getNumPersSitio());
            trVstAuto(vstAuto);
        }
        // Baja Persona en Sitio
            if (vstPro00.getGafete().substring(0, 1).equalsIgnoreCase("P")) {
                Log.i("saivi", "Baja persona:" + formattedDate);
                databaseHelper.updatePost(vstPro00);
                adapter.notifyDataSetChanged();
            }
        // Baja Auto y Persona en Sitio


        Log.i(getString(R.string.app_name), "Auto Asociado ?" + vstPro00.getIdAuto());
        // An idAuto other than -1 links the person to a vehicle, whose occupant count drops by
        // one: 2 becomes 1 and the vehicle stays open, while 1 becomes 0, which closes it and
        // shows a notice.
        if (vstPro00.getIdAuto() != -1) {
            vstAuto = new VstAuto00();
            vstAuto.setId(vstPro00.getIdAuto());
            vstAuto.setFechaBaja("");    // Para detctar que es una baja de auto solitario
            vstAuto = databaseHelper.getAuto(vstAuto);
            vstAuto.setNumPersSitio(vstAuto.getNumPersSitio() -1);          // Ajustamos # de pers. en Sitio.
            if (vstAuto.getNumPersSitio() ==0) {
                vstAuto.setFechaBaja(formattedDate);
                vstAuto.setStatus("Baja");
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle("Notificación");
                alertDialog.setMessage("Auto Baja Gafete:" + vstAuto.getNumGafete());
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                alertDialog.show();
            }
            //Baja Auto Y Persona en Sitio de forma automarica!
            databaseHelper.updateAuto(vstAuto);
            // * transmiter: the auto leaves with its last occupant
            if (vstAuto.getNumPersSitio() == 0)
                trVstAuto(vstAuto);
        }
    }

    public void doNegativeClick()
    {
    }

    /**
     * Shows a tapped identification picture in a dialog. The view must be an ImageView holding a
     * BitmapDrawable, otherwise the casts throw.
     */
    public void onClickFotoIdent(View view) {
        Toast.makeText(getApplicationContext(),
                "doOnclick On image", Toast.LENGTH_SHORT)
                .show();
        ImageView imageview = (ImageView) view;
        // A fresh ImageView is used because the tapped one already has a parent and could not be
        // placed in the dialog.
        ImageView iv = new ImageView(this);// set your imageview

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Identificación");

// set your bitmap to imageview
        Bitmap bm = ((BitmapDrawable) imageview.getDrawable()).getBitmap();

        iv.setImageBitmap(bm);
        iv.setAdjustViewBounds(true);
        builder.setCancelable(false);
        builder.setView(iv);
        builder.setNeutralButton("Ok!", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }

        });
        builder.show();
    }

    /**
     * Writes the exit as a new bean with only id, exit time, Baja status, sync "1" and both users.
     * The occupant count is added only when the passed vehicle still has occupants, e.g. 3 is
     * written as 2.
     */
    private void trVstAuto(VstAuto00 vstAuto00) {

        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS");
        String formattedDate = df.format(c.getTime());

        DbSaivi databaseHelper = DbSaivi.getInstance(this);
        VstAuto00 vstAuto = new VstAuto00();
        vstAuto.setId(vstAuto00.getId());
        vstAuto.setFechaBaja(formattedDate);
        vstAuto.setStatus("Baja");
        vstAuto.setSync("1");
        vstAuto.setUser(vstAuto00.getUser());
        vstAuto.setUserBaja(GlobalAreaSingleton.getInstance().getUser());

        if (vstAuto00.getNumPersSitio() > 0)
            vstAuto.setNumPersSitio(vstAuto00.getNumPersSitio() - 1);

        Log.i("saivi", "Baja auto:" + formattedDate);
        databaseHelper.updateAuto(vstAuto);

        // idOcupanteBaja holds the id of the occupant leaving with the vehicle, as text that must
        // parse as an integer. When set, that person is closed too, and it is cleared so this
        // happens once.
        if (GlobalAreaSingleton.getInstance().getIdOcupanteBaja() != null) {
            VstPro00 vstPro = new VstPro00();
            Log.i("saivi", "Id:" + GlobalAreaSingleton.getInstance().getIdOcupanteBaja());
            vstPro.setId(Integer.valueOf(GlobalAreaSingleton.getInstance().getIdOcupanteBaja()));
            vstPro.setFechaBaja(formattedDate);
            vstPro.setStatus("Baja");

            // The occupant's sync is the vehicle's sync read as an integer minus one, so "1" gives
            // "0"; the vehicle's sync must be numeric text.
            vstPro.setSync(String.valueOf(Integer.valueOf(vstAuto00.getSync()) - 1));

            vstPro.setUser(vstAuto00.getUser());
            vstPro.setUserBaja(GlobalAreaSingleton.getInstance().getUser());
            databaseHelper.updatePost(vstPro);
            GlobalAreaSingleton.getInstance().setIdOcupanteBaja(null);
        }

        // Reloading builds a new adapter, so any search in effect is dropped and postsOld is
        // refilled from the database.
        reloadLIstView();
        adapter.notifyDataSetChanged();

    }


    private void reloadLIstView() {
        ListView listView = findViewById(R.id.ListView);
        DbSaivi databaseHelper = DbSaivi.getInstance(this);

        posts = databaseHelper.getAllPostsAutos();
        Log.i("Saivi", "# de regs. leidos:" + posts.size());


        // Copia completa de la lista para restaurarla al limpiar la búsqueda
        postsOld.clear();
        postsOld.addAll(posts);

        // The adapter keeps this very list and its refreshPost overwrites it with search matches,
        // which is why postsOld is a separate list.
        adapter = new VstArrayAdapter2(this, posts);
        listView.setAdapter(adapter);
    }
}
