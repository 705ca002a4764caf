/*
 * Builds the settings screen from the preference XML and fills the summaries from current EZDoor
 * values. Admin-only items are enabled only when EZDoor.isAdmin() holds. The teach and update
 * items send commands through EZDoor.send_message, and the info item shows a read-only dialog. On
 * Wi-Fi, a worker thread fetches the background image list, fills the download list and then posts
 * MSG_BGLIST to MyHandler, which enables that list on the UI thread.
 */
package de.welbetec.android.ezdoor;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SettingsFragment extends PreferenceFragment {
    public static final int MSG_BGLIST = 1;
    CharSequence[] entries;
    MyHandler hdl;

    /**
     * Runs on the worker thread. It reads the response line by line and trims each line, so one
     * entry is made per line.
     */
    void get_background_list() {
        ListPreference dl = (ListPreference) findPreference("tor_download");
        try {
            URL url = new URL(System.getProperty("ezdoor.listhost", "https://www.gate-images.example") + "/garage/bkgnd.php");
            URLConnection uc = url.openConnection();
            BufferedReader in = new BufferedReader(new InputStreamReader(uc.getInputStream()));
            String inputLine;
            StringBuilder s = new StringBuilder();
            try {
                while ((inputLine = in.readLine()) != null) {
                    s.append(inputLine.trim()).append("\n");
                }
            } finally {
                in.close();
            }
            // Example: "a \n b" becomes "a\nb\n" and splits to ["a","b"], because the trailing
            // empty string is dropped; blank lines in the middle stay as empty entries.
            entries = s.toString().split("\\n");
        } catch (Exception e) {
            // Any failure, including no network, leaves a single entry holding the noinet text.
            entries = new CharSequence[1];
            entries[0] = getResources().getString(R.string.noinet);
        }
        // Entries and values are identical, so the stored value equals the shown name.
        dl.setEntries(entries);
        dl.setEntryValues(entries);

        // Enabling is posted through hdl rather than done here, so it happens on the UI thread.
        Message msg = Message.obtain();
        msg.what = MSG_BGLIST;
        hdl.sendMessage(msg);
    }

    public void changed_warntime() {
        Preference p = findPreference("tor_warning");
        p.setSummary(getString(R.string.warning_summ, EZDoor.warntime));
    }

    /**
     * ia only controls whether the item is editable; the summary is always filled.
     */
    public void changed_opentime(boolean ia) {
        Preference p = findPreference("tor_opentime");
        p.setSummary(getString(R.string.opentime_summ, EZDoor.opentime));
        p.setEnabled(ia);
    }

    public void changed_closetime(boolean ia) {
        Preference p = findPreference("tor_closetime");
        p.setSummary(getString(R.string.closetime_summ, EZDoor.closetime));
        p.setEnabled(ia);
    }

    public void changed_name(boolean ia) {
        Preference p = findPreference("tor_name");
        p.setSummary(getString(R.string.name_summ, EZDoor.thisname));
        p.setEnabled(ia);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Filled once in onCreate, so the dialog shows the values as they were when the screen
        // opened.
        String info[] = new String[5];

        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        String app_version = "";
        // If the version lookup fails, app_version stays empty.
        try {
            PackageInfo pInfo = EZDoor.theApp.getPackageManager().getPackageInfo(EZDoor.theApp.getPackageName(), 0);
            app_version = pInfo.versionName;
        } catch (Exception ignored) {
        }
        info[0] = getString(R.string.info_version, app_version);
        info[1] = getString(R.string.info_key, EZDoor.cur_key);
        info[2] = getString(R.string.info_gate, EZDoor.cur_garage);
        info[3] = getString(R.string.info_gateversion, EZDoor.version);
        info[4] = getString(R.string.info_port, EZDoor.PORT);

        // Must exist before the download thread starts, because get_background_list posts to it.
        hdl = new MyHandler(this);

        boolean ia = EZDoor.isAdmin();

        changed_warntime();
        changed_opentime(ia);
        changed_closetime(ia);
        changed_name(ia);
        Preference p = findPreference("tor_teach");
        p.setEnabled(ia);
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference p) {
                EZDoor.send_message("simbutton", false);
                Toast.makeText(EZDoor.theApp, R.string.learnmode, Toast.LENGTH_LONG).show();
                // Returning false lets the preference's default click handling continue.
                return false;
            }
        });
        p = findPreference("tor_update");
        p.setEnabled(ia);
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference p) {
                EZDoor.send_message("chkupd", false);
                Toast.makeText(EZDoor.theApp, R.string.updreq, Toast.LENGTH_LONG).show();
                return false;
            }
        });
        ListPreference dl = (ListPreference) findPreference("tor_download");
        // Stays disabled until the list has loaded, and for good when not on Wi-Fi.
        dl.setEnabled(false);
        Preference ip = findPreference("tor_info");
        ip.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference p) {
                AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                b.setTitle(R.string.info);
                // Tapping a line does nothing; the list is for display only.
                b.setItems(info, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        ;
                    }
                });
                AlertDialog d = b.create();
                d.show();
                return false;
            }
        });

        if (EZDoor.theApp.isConnectedViaWifi()) {
            // load background download list
            new Thread(new Runnable() {
                public void run() {
                    get_background_list();
                }
            }).start();
        }
    }
}
