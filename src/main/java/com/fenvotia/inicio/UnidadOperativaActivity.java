/*
 * Shows the operational units stored in DbSaivi as "idReg - unidad" lines and adds new ones.
 * reloadLIstView reads the units, builds the string list for a plain ArrayAdapter and wires the
 * add button. The button saves a unit and appends its line to that same list without rereading the
 * database.
 */
package com.fenvotia.inicio;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvotia.R;
import com.fenvotia.db.DbSaivi;
import com.fenvotia.db.beans.VstUOperativa;

import java.util.ArrayList;

public class UnidadOperativaActivity extends AppCompatActivity {

    ArrayList<VstUOperativa> posts;
    ArrayList<VstUOperativa> postsOld = new ArrayList<VstUOperativa>();
    /**
     * The adapter holds this list, so appending to it and notifying is enough to show a new line.
     */
    ArrayList<String> listItems = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unidad_operativa);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("UOperativos");
        getSupportActionBar().setSubtitle("Volver a Inicio");

        reloadLIstView();


    }

    private void reloadLIstView() {
        ListView listView = findViewById(R.id.listview_uo);
        Button btn_agregar = findViewById(R.id.btn_agregar);
        final DbSaivi databaseHelper = DbSaivi.getInstance(this);

        posts = databaseHelper.getAllPostsUO();
        Log.i("Saivi", "# de regs. leidos(UO):" + posts.size());
        // Cleared first so that a repeated call does not duplicate lines.
        listItems.clear();

        for (VstUOperativa tmpVstOperativa : posts) {
            listItems.add(tmpVstOperativa.getIdReg() + " - " + tmpVstOperativa.getUnidad());
        }

        // Añadimos nuestros datos a la vista (lista)
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.uo_textview, listItems);
        listView.setAdapter(adapter);

        btn_agregar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EditText editText = findViewById(R.id.editText);
                // Blank or whitespace-only text adds nothing.
                if (editText.getText().toString().trim().length() == 0) {
                    return;
                }
                VstUOperativa tmpVstUOperativa = new VstUOperativa();
                // Saved upper-cased with status A; the text is not trimmed, so surrounding spaces
                // are kept.
                tmpVstUOperativa.setUnidad(editText.getText().toString().toUpperCase());
                tmpVstUOperativa.setEstatus("A");

                databaseHelper.addUO(tmpVstUOperativa);
                // The shown number is the current line count plus one, not a value read back from
                // the database; e.g. with 3 lines the new one reads "4 - NAME".
                UnidadOperativaActivity.this.listItems.add((UnidadOperativaActivity.this.listItems.size() + 1) + " - " + tmpVstUOperativa.getUnidad());
                adapter.notifyDataSetChanged();

            }
        });

    }


    @Override
    public boolean onNavigateUp() {
        finish();
        return true;
    }
}
