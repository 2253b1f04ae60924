/*
 * Robolectric tests of the login screen. A helper takes a LoginActivity through its full setup,
 * types a user and a password, and clicks login. One test checks the home screen that opens, the
 * welcome toast, and the state left in GlobalAreaSingleton and JobSaivi. The other checks that a
 * blank user opens nothing and flags the field.
 */
package com.fenvotia.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.fenvotia.R;
import com.fenvotia.inicio.InicioActivity;
import com.fenvotia.sync.JobSaivi;
import com.fenvotia.utl.GlobalAreaSingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private LoginActivity typeAndLogin(String user, String pass) {
        // setup() takes the activity through create, start and resume, so the layout is inflated
        // and its views can be found before anything is typed.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.username)).setText(user);
        ((EditText) activity.findViewById(R.id.password)).setText(pass);
        activity.findViewById(R.id.login).performClick();
        return activity;
    }

    @Test
    public void loginOpensTheHomeScreenWithTheUser() {
        LoginActivity activity = typeAndLogin("guardia1", "secreto");

        // This gives the intent the activity launched, or null when it launched none, which the
        // blank-user test relies on.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(InicioActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("guardia1", next.getStringExtra("user"));
        assertEquals("secreto", next.getStringExtra("pass"));
        assertEquals("Bienvenido guardia1", ShadowToast.getTextOfLatestToast());

        GlobalAreaSingleton globalArea = GlobalAreaSingleton.getInstance();
        assertEquals(1, globalArea.getClientInfo().getIniTrans());
        assertNull(globalArea.getClientInfo().getLogo());
        assertEquals(activity, globalArea.getLoginContext());
        // The camera width must equal the display width in pixels, while for the height the test
        // only asks that it is nonzero.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, globalArea.getScreenCameraWidth());
        assertFalse(globalArea.getScreenCameraHeight() == 0);
        assertEquals(true, JobSaivi.isJobServiceOn(activity));
    }

    @Test
    public void emptyUserIsRefused() {
        // A user of two spaces must count as empty, so the check cannot just look for a
        // zero-length string.
        LoginActivity activity = typeAndLogin("  ", "secreto");

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(((EditText) activity.findViewById(R.id.username)).getError());
    }
}
