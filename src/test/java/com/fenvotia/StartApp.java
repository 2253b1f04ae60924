/*
 * Each screen is built from the intent that the previous one started, with setup() taking it to
 * the resumed state. print walks the content view's tree depth first and prints every visible
 * TextView, or its hint in brackets when its text is empty; hidden views and their children are
 * skipped.
 */
package com.fenvotia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric, its host here: launches the launcher activity and prints what
 * its screen shows. With -Duser=NAME (and -Dpass=...) it logs in and prints the next screen; with
 * -Dpress=ID it then presses that button of the home screen and prints what follows.
 * Run: mvn -q test -Dtest=StartApp [-Duser=guardia1 [-Dpress=button_usb]]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The launcher activity comes from the manifest, so the test follows whichever activity is
        // declared there instead of naming LoginActivity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.fenvotia");
        Activity login = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        print(login);
        String user = System.getProperty("user");
        if (user == null)
            return;
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(System.getProperty("pass", ""));
        login.findViewById(R.id.login).performClick();
        // The click starts nothing in Robolectric; the intent it asked for is read back here and
        // started by hand below.
        Intent next = shadowOf(login).getNextStartedActivity();
        // the user grants the permissions that the home screen asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RuntimeEnvironment.getApplication()
                .getPackageManager().getPackageInfo("com.fenvotia", PackageManager.GET_PERMISSIONS).requestedPermissions);
        Activity home = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // 40 rounds of 250 ms give background work about 10 seconds, while each round runs
        // whatever it has posted back to the main looper, before the home screen is printed.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idle();
        }
        print(home);
        String press = System.getProperty("press");
        if (press == null)
            return;
        // The id name given in -Dpress is looked up in the app's resources, where an unknown name
        // yields 0.
        home.findViewById(home.getResources().getIdentifier(press, "id", "com.fenvotia")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("[pressed " + press + "] toast: " + ShadowToast.getTextOfLatestToast());
        // Prints the intent the click started, or null when it started none.
        System.out.println("[started] " + shadowOf(home).getNextStartedActivity());
        print(home);
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null)
            System.out.println("[title] " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        print(activity.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        // A hidden or gone view hides its whole subtree, so this check comes before both the text
        // and the recursion.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field shows its hint in brackets, for example "(null)" when it has no hint.
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
            System.out.println("[" + view.getClass().getSimpleName() + "] " + shown);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
