package com.fenvotia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.fenvotia.camera.Main2CvsActivity;
import com.fenvotia.camera.Main3CvsActivity;
import com.fenvotia.camera.MainActivity;
import com.fenvotia.db.DbSaivi;
import com.fenvotia.ui.login.LoginActivity;
import com.fenvotia.utl.GlobalAreaSingleton;
import com.fenvotia.utl.ImgSaiviExtras;
import com.fenvotia.utl.OcrSingleton;
import com.fenvotia.utl.OcrSingletonEng;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * What the tests share: a fresh process state, the login as a user does it and waits on the
 * main looper.
 */
public final class TestSupport {

    /**
     * Robolectric keeps static fields between tests; a new process starts without them: the
     * singletons, the OCR engines and the capture screens' state.
     */
    public static void newProcess() throws Exception {
        for (Class<?> type : new Class<?>[]{DbSaivi.class, GlobalAreaSingleton.class, OcrSingleton.class,
                OcrSingletonEng.class, MainActivity.class, Main2CvsActivity.class, Main3CvsActivity.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, field.getType() == int.class ? (Object) 0
                            : field.getType() == boolean.class ? (Object) false : null);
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
     * Starts the screen that the activity asked for, as the system does: an action is resolved
     * through the manifest.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity activity) throws ClassNotFoundException {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : activity.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        return (T) Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
    }

    /**
     * A small photo in the app's picture folder, as the capture screens leave them.
     */
    public static String picture(String name) throws IOException {
        File file = new File(ImgSaiviExtras.getImageDirectoryCvs(), name);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff446688);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getAbsolutePath();
    }

    /**
     * A private field's value, for what the app keeps to itself (a player, a camera, a text).
     */
    public static Object field(Object object, Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /**
     * Runs what is due on the main looper, as the device does between two taps.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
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
