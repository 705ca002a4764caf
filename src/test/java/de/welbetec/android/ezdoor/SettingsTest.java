/*
 * Tests the settings screen. It checks the summaries built from stored values, which entries need
 * this phone to be the gate's admin, and that edits reach the gate as set commands. It also covers
 * the teach, update and info entries and the order of DynListPreference's callbacks.
 * startWithAdmin delivers the gate's sysaocn reply, with this phone's MAC or another one, before
 * the settings are opened.
 */
package de.welbetec.android.ezdoor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SettingsTest extends Harness {
    /**
     * These entries are enabled only while the stored admin MAC is this phone's.
     */
    static final String[] ADMIN_ONLY = {"tor_opentime", "tor_closetime", "tor_name", "tor_teach", "tor_update"};

    /** The app started on Wi-Fi, with the gate (the test) holding the port, and the gate's admin MAC. */
    void startWithAdmin(String mac) throws Exception {
        // A 3-minute warning time, so its summary can be checked.
        prefs().edit().putString("tor_warning", "3").commit();
        wifi(true);
        gate();
        start();
        assertEquals("query", next());
        // A null MAC makes this phone the admin.
        deliver("barn|sysaocn|" + (mac == null ? EZDoor.mymac : mac) + "|20|25|Barn");
        if (mac == null) { // the admin's phone hands the gate's values back, each from its own thread
            // The three are compared as a set, since separate threads send them and they can
            // arrive in any order.
            assertEquals(Set.of("set|opentime|20", "set|closetime|25", "set|name|Barn"), Set.of(next(), next(), next()));
        }
    }

    String summary(String key) {
        return pref(key).getSummary().toString();
    }

    /**
     * Calls the click listener directly, then idles the main looper so any work it posts runs.
     */
    void click(String key) {
        Preference p = pref(key);
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        idle();
    }

    @Test
    public void summariesAndAdminOnlyEntries() throws Exception {
        startWithAdmin(null);
        settings();
        assertEquals("Warn after 3 minutes open", summary("tor_warning"));
        assertEquals("20 seconds to open", summary("tor_opentime"));
        assertEquals("25 seconds to close", summary("tor_closetime"));
        assertEquals("Gate name: Barn", summary("tor_name"));
        for (String key : ADMIN_ONLY) assertTrue(key, pref(key).isEnabled());
        // The settings are destroyed and reopened, so the enabled states are read again once
        // another phone is admin.
        settings.destroy();
        deliver("barn|sysaoc|0000DEADBEEF|20|25");
        settings();
        for (String key : ADMIN_ONLY) assertFalse(key, pref(key).isEnabled());
    }

    @Test
    public void editsReachTheGate() throws Exception {
        startWithAdmin(null);
        settings();
        ((EditTextPreference) pref("tor_opentime")).setText("7");
        // Each admin edit is sent at once as set|KEY|VALUE, and the summary is updated.
        assertEquals("set|opentime|7", next());
        assertEquals("7 seconds to open", summary("tor_opentime"));
        ((EditTextPreference) pref("tor_closetime")).setText("8");
        assertEquals("set|closetime|8", next());
        assertEquals("8 seconds to close", summary("tor_closetime"));
        ((EditTextPreference) pref("tor_name")).setText("Shed");
        assertEquals("set|name|Shed", next());
        assertEquals("Gate name: Shed", summary("tor_name"));
        // The new name also appears on the main screen.
        assertEquals("Shed", text(R.id.nametext));
        ((EditTextPreference) pref("tor_warning")).setText("4");
        // The warning time stays on the phone, so nothing is read from the gate here.
        assertEquals("Warn after 4 minutes open", summary("tor_warning"));
        // Another phone becomes admin, so the following open time edit sends nothing.
        deliver("barn|sysaoc|0000DEADBEEF|20|25");
        ((EditTextPreference) pref("tor_opentime")).setText("9");
        ((CheckBoxPreference) pref("tor_approach")).setChecked(true);
        assertEquals("set|approach|1", next()); // and nothing for another phone's open time
        ((CheckBoxPreference) pref("tor_approach")).setChecked(false);
        assertEquals("set|approach|0", next());
    }

    @Test
    public void teachAndUpdate() throws Exception {
        startWithAdmin(null);
        settings();
        click("tor_teach");
        // Teach sends simbutton and shows the learn-mode toast.
        assertEquals("simbutton", next());
        assertEquals(app.getString(R.string.learnmode), ShadowToast.getTextOfLatestToast());
        click("tor_update");
        assertEquals("chkupd", next());
        assertEquals(app.getString(R.string.updreq), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void infoDialog() throws Exception {
        // Another phone is admin, so nothing is handed back and no packets need reading.
        startWithAdmin("0000DEADBEEF");
        deliver("barn|state|0");
        deliver("barn|sysaocnvp|0000DEADBEEF|20|25|Barn|7|9065");
        // The key comes with this phone's MAC, so it is stored.
        deliver("barn|mkey|0123456789abcdef|" + EZDoor.mymac);
        settings();
        click("tor_info");
        // The info dialog lists the app version, key, gate name, gate version and port, in this
        // order.
        assertArrayEquals(new CharSequence[] {"App version: 1.0", "Key: 0123456789abcdef", "Gate: barn",
                "Gate version: 7", "Port: 9065"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
    }

    @Test
    public void dynListListenersRunBeforeTheDialogAndBeforeTheChoiceIsStored() throws Exception {
        start();
        settings();
        DynListPreference dl = (DynListPreference) pref("tor_download");
        List<String> seen = new ArrayList<>();
        // The click listener runs before any dialog exists, which lets it fill the entries the
        // dialog will show.
        dl.setOnPreferenceClickListener((DynListPreference.DynListPreferenceOnClickListener) lp -> {
            assertNull(lp.getDialog());
            lp.setEntries(new CharSequence[] {"oak", "pine"});
            lp.setEntryValues(new CharSequence[] {"oak", "pine"});
            return seen.add("click");
        });
        // The close listener runs before the choice is stored, so it still sees oak, while pine is
        // stored afterwards.
        dl.setOnCloseListener(lp -> seen.add("close with " + lp.getValue()));
        dl.setValue("oak");
        dl.onClick();
        assertTrue(dl.getDialog().isShowing());
        AlertDialog dialog = (AlertDialog) dl.getDialog();
        shadowOf(dialog).clickOnItem(1); // picks pine, as the positive button would
        dialog.dismiss(); // what the list posts to the dialog's window
        idle();
        assertEquals(List.of("click", "close with oak"), seen);
        assertEquals("pine", dl.getValue());
    }
}
