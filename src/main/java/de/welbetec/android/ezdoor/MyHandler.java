/*
 * Handler that enables the fragment's background download list when it receives MSG_BGLIST. Its
 * messages run on the thread that created it, so a worker thread can trigger this UI change
 * through it.
 */
package de.welbetec.android.ezdoor;

import android.os.Handler;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

class MyHandler extends Handler {
    PreferenceFragment fragment;

    MyHandler(PreferenceFragment frag) {
        fragment = frag;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case SettingsFragment.MSG_BGLIST:
                // The cast and call assume the preference exists in the loaded XML.
                ListPreference dl = (ListPreference) fragment.findPreference("tor_download");
                dl.setEnabled(true);
                break;
        }
    }
}
