/*
 * Activity that hosts SettingsFragment as its whole content. It publishes the fragment through
 * EZDoor.settings while it lives and clears that reference in onDestroy.
 */
package de.welbetec.android.ezdoor;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

public class Settings extends Activity {

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EZDoor.settings = new SettingsFragment();
        getFragmentManager().beginTransaction().replace(android.R.id.content, EZDoor.settings).commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EZDoor.settings = null;
    }
}
