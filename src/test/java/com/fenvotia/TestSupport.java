package com.fenvotia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.fenvotia.db.DbSaivi;
import com.fenvotia.ui.login.LoginActivity;
import com.fenvotia.utl.GlobalAreaSingleton;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * What the tests share: a fresh process state, the login as a user does it and waits on the
 * main looper.
 */
public final class TestSupport {

    /**
     * Robolectric keeps static fields between tests; a new process would start without them.
     */
    public static void newProcess() throws Exception {
        for (Class<?> type : new Class<?>[]{DbSaivi.class, GlobalAreaSingleton.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /**
     * Logs in through the login screen and gives the intent of the home screen.
     */
    public static Intent login(String user) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText("x");
        login.findViewById(R.id.login).performClick();
        return shadowOf(login).getNextStartedActivity();
    }

    /**
     * Runs the main looper until the condition holds, for at most the given seconds.
     */
    public static boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }
}
