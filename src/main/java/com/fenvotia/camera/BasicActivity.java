package com.fenvotia.camera;

import android.content.Context;
import android.content.Intent;

import com.fenvotia.profiles.Profile2Activity;

/**
 * Order of the registration screens: after the front of the ID comes its reverse, and after the
 * reverse the visitor form.
 */
public class BasicActivity {

    public static Intent createIntent(Context context) {
        if (context instanceof Main2CvsActivity)
            return new Intent(context, Main3CvsActivity.class);
        return new Intent(context, Profile2Activity.class);
    }
}
