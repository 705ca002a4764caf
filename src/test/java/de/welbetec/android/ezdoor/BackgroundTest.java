/*
 * Tests the background download setting. serve starts a local HTTP image server as a child process
 * that lists the given names. list then starts the app on Wi-Fi, opens its settings and waits for
 * the download list preference to become enabled. The tests check that list's entries, the
 * downloaded files and the door picture. The server process is kept in a field so the @After
 * method can end it after each test that started one.
 */
package de.welbetec.android.ezdoor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.ListPreference;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BackgroundTest extends Harness {
    Process server;

    /** The image server of stubs/, where the pom's ezdoor.listhost and ezdoor.imghost point. */
    void serve(String... names) throws Exception {
        String port = String.valueOf(URI.create(System.getProperty("ezdoor.listhost")).getPort());
        // Runs the server's source file with the same JVM that runs the tests; the names after the
        // port become the backgrounds it lists.
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "stubs/ImageServer.java", port));
        cmd.addAll(Arrays.asList(names));
        server = new ProcessBuilder(cmd).inheritIO().start();
        // Tries to connect up to 300 times with 100 ms pauses, about 30 s, so the test doesn't go
        // on before the server accepts connections; if it never does, serve returns anyway and
        // later assertions fail.
        for (int i = 0; i < 300; i++) {
            try (Socket s = new Socket("127.0.0.1", Integer.parseInt(port))) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
    }

    @After
    public void stopServer() {
        if (server != null) server.destroy();
    }

    /**
     * Wi-Fi is set connected before start so the app can fetch the list; until fails the test if
     * the preference isn't enabled within about 5 s.
     */
    ListPreference list() throws Exception {
        wifi(true);
        start();
        settings();
        ListPreference dl = (ListPreference) pref("tor_download");
        until(dl::isEnabled);
        return dl;
    }

    @Test
    public void choosingABackgroundDownloadsAndShowsIt() throws Exception {
        serve("oak", "steel");
        ListPreference dl = list();
        assertArrayEquals(new CharSequence[] {"oak", "steel"}, dl.getEntries());
        dl.setValue("steel");
        assertEquals(app.getString(R.string.imgdlstarted), ShadowToast.getTextOfLatestToast());
        // The download runs off the main thread, so the test polls until the app's current
        // background changes.
        until(() -> EZDoor.background.equals("steel"));
        // Six files, steel_0 to steel_5, are expected: three door pictures in each of two
        // orientations.
        for (int n = 0; n < 6; n++) assertTrue(new File(app.getFilesDir(), "steel_" + n).length() > 0);
        assertEquals("steel", prefs().getString("background", ""));
        Bitmap bmp = (Bitmap) surface("bmp");
        // the door picture (portrait: files 3 to 5) now comes from the downloaded file
        File shown = new File(app.getFilesDir(), "steel_" + (3 + picture()));
        // One pixel is enough because the server fills each picture with a single colour.
        assertEquals(BitmapFactory.decodeFile(shown.getPath()).getPixel(5, 5), bmp.getPixel(5, 5));
        // pine is not among the served names, so after this choice the background stays steel.
        dl.setValue("pine");
        Thread.sleep(1000);
        idle();
        assertEquals("steel", EZDoor.background);
    }

    @Test
    public void serverDownLeavesTheNoinetEntry() throws Exception {
        // No server runs here, so nothing answers on the list host's port and only the no-internet
        // entry is listed.
        ListPreference dl = list();
        assertArrayEquals(new CharSequence[] {app.getString(R.string.noinet)}, dl.getEntries());
    }
}
