/*
 * Signs the user in: a click with a blank user name marks that field with an error and stops
 * there, otherwise login() hands a client to callbackLogin. That callback fills the
 * GlobalAreaSingleton with the client, this context and the screen size, schedules the JobSaivi
 * job, greets the user and opens InicioActivity with the user and password as extras.
 */
package com.fenvotia.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvotia.R;
import com.fenvotia.db.beans.VstCliente;
import com.fenvotia.inicio.InicioActivity;
import com.fenvotia.sync.JobSaivi;
import com.fenvotia.utl.GlobalAreaSingleton;
import com.fenvotia.utl.UtlScr;

/**
 * Start of the app: user and password, then the home screen.
 */
public class LoginActivity extends AppCompatActivity implements MyLoginCallback {

    private EditText usernameEditText;
    private EditText passwordEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        usernameEditText = findViewById(R.id.username);
        passwordEditText = findViewById(R.id.password);
        Button loginButton = findViewById(R.id.login);

        // Trimming before the check makes a name of only spaces count as empty; the password is
        // never checked, so an empty one passes.
        loginButton.setOnClickListener(v -> {
            if (usernameEditText.getText().toString().trim().isEmpty()) {
                usernameEditText.setError("El usuario es requerido.");
                return;
            }
            login();
        });
    }

    /**
     * Stand-in for the sign-in service, which is not part of this code: it accepts the typed user
     * and gives a client whose visitor ids start at 1, without a logo.
     */
    private void login() {
        callbackLogin(new VstCliente(1, null));
    }

    @Override
    public void callbackLogin(VstCliente obCliente) {
        GlobalAreaSingleton globalArea = GlobalAreaSingleton.getInstance();
        globalArea.setClientInfo(obCliente);
        globalArea.setLoginContext(this);

        UtlScr utlScr = new UtlScr(this);
        // UtlScr measures the screen in pixels, and the global area keeps that width and height
        // through its camera-size setters.
        globalArea.setScreenCameraWidth(utlScr.getPxW());
        globalArea.setScreenCameraHeight(utlScr.getPxH());

        JobSaivi.calendarizaJob(this);

        // The trimmed name is the same text that passed the check in onCreate; the password goes
        // on untrimmed.
        String user = usernameEditText.getText().toString().trim();
        LoggedInUserView model = new LoggedInUserView(user);
        Toast.makeText(getApplicationContext(), "Bienvenido " + model.getDisplayName(), Toast.LENGTH_LONG).show();

        Intent intent = new Intent(this, InicioActivity.class);
        intent.putExtra("user", user);
        intent.putExtra("pass", passwordEditText.getText().toString());
        startActivity(intent);
        // finish() takes the login screen off the back stack, so Back from the home screen does
        // not return here.
        finish();
    }
}
