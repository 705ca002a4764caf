/*
 * Tests the main activity itself. It checks what the activity shows and sends when it starts, what
 * its menu items do, and that destroying it releases the UDP port, its broadcast receivers and its
 * preference listener. Tests that call gate() hold the port and read what the app sends there.
 */
package de.welbetec.android.ezdoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramSocket;

public class EZDoorTest extends Harness {
    @Test
    public void startShowsTheGreyDoorAndQueriesTheGate() throws Exception {
        gate();
        start();
        // The app queries the gate's state as soon as it starts.
        assertEquals("query", next());
        // Before any answer arrives, the picture is greyed and the error text is shown.
        assertTrue(grey());
        assertTrue(shown(R.id.errortext));
        assertFalse(shown(R.id.moveup));
        assertFalse(shown(R.id.movedown));
        assertEquals(app.getString(R.string.defbkgnd), text(R.id.demotext));
        // the test's gate holds the port, so the app can't receive
        until(() -> text(R.id.errortext).equals(app.getString(R.string.norcvsock)));
    }

    @Test
    public void menu() throws Exception {
        gate();
        start();
        assertEquals("query", next());
        // No Wi-Fi is set up in this test, so learn only shows a toast.
        shadowOf(app).clickMenuItem(R.id.idm_learn);
        assertEquals(app.getString(R.string.nowifi), ShadowToast.getTextOfLatestToast());
        shadowOf(app).clickMenuItem(R.id.idm_settings);
        assertEquals("sysvars", next()); // and no learn before it
        assertEquals(Settings.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        shadowOf(app).clickMenuItem(R.id.idm_webpage);
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.doorvendor.example/index.html?id=ezdoor/index.html", web.getDataString());
    }

    @Test
    public void destroyFreesWhatCreateTook() throws Exception {
        start();
        // Without gate() the app holds the port itself, so send reaches its receive thread.
        send("gate|state|1");
        until(() -> EZDoor.cur_conn == EZDoor.ST_OPEN);
        main.destroy();
        main = null;
        // Binding the port succeeds only if the destroyed activity closed its socket; otherwise
        // this line throws.
        new DatagramSocket(EZDoor.PORT).close();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
        // A warning time changed after destroy must leave warntime at 0, which shows that the
        // preference listener no longer acts.
        prefs().edit().putString("tor_warning", "9").commit();
        assertEquals(0, EZDoor.warntime);
    }
}
