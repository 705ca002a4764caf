/*
 * Tests how the app reacts to the gate's UDP messages, written as GATE|KIND|ARGS, and what it
 * sends back. State messages come in through send, which the app's own socket receives. Tests that
 * hold the port with gate() hand messages straight to the app's handler with deliver. The checks
 * read the app's replies with next, or look at the views, the picture mode and EZDoor's static
 * fields.
 */
package de.welbetec.android.ezdoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class GateTest extends Harness {
    /**
     * Sends a state over the network and waits until the app's current state matches, so later
     * checks see the updated views.
     */
    void state(int n) throws Exception {
        send("barn|state|" + n);
        until(() -> EZDoor.cur_conn == n);
    }

    @Test
    public void stateSetsPictureAndArrows() throws Exception {
        start();
        state(EZDoor.ST_CLOSED);
        // The gate's name is taken from the message's first field.
        assertEquals("barn", EZDoor.cur_garage);
        assertEquals(0, picture());
        // A closed door shows the closed picture in colour, with neither arrow nor error text.
        assertFalse(grey() || shown(R.id.errortext) || shown(R.id.moveup) || shown(R.id.movedown));
        state(EZDoor.ST_MOVEUP);
        assertTrue(shown(R.id.moveup) && !shown(R.id.movedown));
        assertEquals(2, picture());
        state(EZDoor.ST_MOVEDOWN);
        assertTrue(shown(R.id.movedown) && !shown(R.id.moveup));
        state(EZDoor.ST_OPEN);
        assertEquals(1, picture());
        assertFalse(shown(R.id.moveup) || shown(R.id.movedown));
        state(EZDoor.ST_ERROR);
        assertTrue(grey() && shown(R.id.errortext));
        state(EZDoor.ST_CLOSED);
        state(EZDoor.ST_UNKNOWN);
        assertTrue(grey() && shown(R.id.errortext));
        // Wi-Fi is never set up in this test, so the unknown state shows the no-Wi-Fi text.
        assertEquals(app.getString(R.string.errnowlan), text(R.id.errortext));
    }

    @Test
    public void tapStopsSwipesOpenAndClose() throws Exception {
        gate();
        start();
        assertEquals("query", next());
        // A movement of 20 px right and 30 px down still counts as a tap and sends stop.
        swipe(100, 200, 120, 230);
        assertEquals("stop", next());
        swipe(100, 300, 100, 100);
        assertEquals("open", next());
        swipe(100, 100, 100, 300);
        assertEquals("close", next());
    }

    @Test
    public void keyEncryptsAllButLearn() throws Exception {
        wifi(true);
        gate();
        start();
        assertEquals("query", next());
        // This key comes with a MAC that isn't this phone's, so it is ignored and no key is
        // stored.
        deliver("barn|mkey|0123456789abcdef|0000DEADBEEF");
        assertEquals("", prefs().getString("key", ""));
        // The escape \x7c is stored as a bar, so a key can hold the field separator.
        deliver("barn|mkey|0123456789abcde\\x7c|" + EZDoor.mymac);
        assertEquals("0123456789abcde|", prefs().getString("key", ""));
        // With a key, each packet starts with 'm', then a 16-byte IV, then the AES/CBC ciphertext.
        byte[] p = packet(); // the query that the key brings, and nothing before it
        assertEquals('m', p[0]);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key's 16 characters form the AES-128 key, and packet bytes 1 to 16 form the IV.
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec("0123456789abcde|".getBytes(), "AES"), new IvParameterSpec(p, 1, 16));
        // The plaintext is a date and time, a bar and the command.
        assertTrue(new String(c.doFinal(p, 17, p.length - 17)).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\|query"));
        // learn is read here as plain text, without decrypting.
        shadowOf(app).clickMenuItem(R.id.idm_learn);
        assertEquals("learn", next());
    }

    @Test
    public void noAnswerShowsWhyOnAndOffWifi() throws Exception {
        // Runs the same check with Wi-Fi on and off; each pass starts a new activity and destroys
        // it at the end, so the port is free for the next pass.
        for (boolean on : new boolean[] {true, false}) {
            wifi(on);
            start();
            state(EZDoor.ST_CLOSED);
            swipe(100, 200, 100, 200);
            // Waits longer than the 1.7 s a send thread allows for an answer.
            Thread.sleep(1900);
            idle();
            assertTrue(grey() && shown(R.id.errortext));
            // The error text depends on whether Wi-Fi is connected.
            assertEquals(app.getString(on ? R.string.errnoconn : R.string.errnowlan), text(R.id.errortext));
            main.destroy();
        }
        // main is set to null so the @After method doesn't destroy the activity a second time.
        main = null;
    }

    @Test
    public void gateMessages() throws Exception {
        wifi(true);
        gate();
        start();
        assertEquals("query", next());
        // sysaoc carries the admin MAC, the open time and the close time.
        deliver("barn|sysaoc|0000DEADBEEF|20|25");
        assertEquals("0000DEADBEEF", prefs().getString("adminmac", ""));
        assertEquals("25", prefs().getString("tor_closetime", ""));
        // Each longer kind adds fields: sysaocn adds the name, and sysaocnvp adds the version and
        // the port.
        deliver("barn|sysaocn|0000DEADBEEF|21|26|Barn");
        assertEquals("Barn", prefs().getString("tor_name", ""));
        deliver("barn|sysaocnvp|0000DEADBEEF|22|27|Shed|7|9065");
        assertEquals("22", prefs().getString("tor_opentime", ""));
        assertEquals(9065, prefs().getInt("tor_port", 0));
        assertEquals(7, EZDoor.version);
        // A ping for another MAC gets no answer, so the first packet that next reads is the pong
        // to this phone's ping.
        deliver("barn|ping|0000DEADBEEF");
        deliver("barn|ping|" + EZDoor.mymac);
        assertEquals("pong", next());
        // set messages change values with no MAC attached.
        deliver("barn|set|name|Garage");
        assertEquals("Garage", text(R.id.nametext));
        deliver("barn|set|opentime|12");
        deliver("barn|set|approach|1");
        assertEquals(12, EZDoor.opentime);
        assertTrue(EZDoor.approach);
    }

    @Test
    public void doorLeftOpenPostsANotification() throws Exception {
        // tor_warning is in minutes, so the warning comes after 1 minute open.
        prefs().edit().putString("tor_warning", "1").commit();
        start();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        state(EZDoor.ST_OPEN);
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Closing within the warning time means no notification is posted, even 2 minutes later.
        state(EZDoor.ST_CLOSED);
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(0, shadowOf(nm).size());
        state(EZDoor.ST_OPEN);
        // Standing open for a full minute posts the notification.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(app.getString(R.string.notif_open),
                shadowOf(nm.getActiveNotifications()[0].getNotification()).getContentText());
    }

    @Test
    public void screenOnQueriesScreenOffTogglesWifi() throws Exception {
        prefs().edit().putBoolean("tor_approach", true).commit();
        gate();
        start();
        assertEquals("query", next());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertEquals("query", next());
        WifiManager wifi = app.getSystemService(WifiManager.class);
        // Wi-Fi is turned off before the open state arrives.
        wifi.setWifiEnabled(false);
        deliver("barn|state|1");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertFalse(wifi.isWifiEnabled()); // the door is open, but not by this phone
        // Once this phone has sent open, turning the screen off turns Wi-Fi back on.
        swipe(100, 300, 100, 100);
        assertEquals("open", next());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertTrue(wifi.isWifiEnabled());
    }
}
