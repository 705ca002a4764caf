/*
 * Tests the app's demo mode, in which a simulated gate inside the app answers commands instead of
 * a real gate. Most of these tests take the UDP port with gate() first. Both the app's commands
 * and the demo's state answers then arrive at the test's socket, and next and expect read them in
 * order. Open and close times are stored as preferences in seconds, so the demo's timers stay
 * short.
 */
package de.welbetec.android.ezdoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DEMOTest extends Harness {
    @Test
    public void openMovesUpThenStandsOpenAfterTheOpenTime() throws Exception {
        // Demo mode and a 1 s open time are stored before start, so the app reads them as it
        // starts.
        prefs().edit().putBoolean("demo", true).putString("tor_opentime", "1").commit();
        start();
        until(() -> EZDoor.cur_conn == EZDoor.ST_CLOSED);
        // An upward swipe, y going from 300 to 100, asks to open.
        swipe(100, 300, 100, 100);
        until(() -> EZDoor.cur_conn == EZDoor.ST_MOVEUP);
        assertTrue(shown(R.id.moveup));
        long t = System.currentTimeMillis();
        until(() -> EZDoor.cur_conn == EZDoor.ST_OPEN);
        // With a 1 s open time the door must keep moving for at least 700 ms before it stands
        // open; the margin allows for the polling delay.
        assertTrue(System.currentTimeMillis() - t > 700);
        assertEquals(1, picture());
    }

    @Test
    public void stopHaltsAMove() throws Exception {
        gate(); // the demo's answers come to the test's socket
        start();
        // Here demo mode is switched on after start, so the change reaches the running app through
        // the preference.
        prefs().edit().putBoolean("demo", true).commit();
        swipe(100, 100, 100, 300);
        expect("state|4");
        // A swipe that ends where it began is a tap, and a tap sends stop.
        swipe(100, 200, 100, 200);
        expect("state|2");
        // Turning the screen on makes the app query the gate again.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertEquals("query", next());
        assertEquals("state|2", next()); // it stays halted
        // With demo mode off, commands still reach the test's socket, but no demo answers follow
        // them.
        prefs().edit().putBoolean("demo", false).commit();
        swipe(100, 100, 100, 300);
        assertEquals("close", next());
        swipe(100, 200, 100, 200);
        assertEquals("stop", next()); // with no answer from the dropped demo between them
    }

    @Test
    public void closeDuringAnOpenRunsTheCloseTimeAndSendsCloseSockets() throws Exception {
        gate();
        prefs().edit().putBoolean("demo", true).putString("tor_opentime", "1").putString("tor_closetime", "3").commit();
        start();
        swipe(100, 300, 100, 100);
        expect("state|3");
        swipe(100, 100, 100, 300);
        expect("state|4");
        long t = System.currentTimeMillis();
        expect("state|0"); // not when the open's timer ends
        // With a 3 s close time the final state must come more than 2 s after the close began.
        assertTrue(System.currentTimeMillis() - t > 2000);
        int before = fds();
        // Thirty query round trips are made; the count of open descriptors may grow by fewer than
        // 10 across them.
        for (int i = 0; i < 30; i++) {
            EZDoor.send_message("query", false);
            expect("state|0");
        }
        // The pause lets the send threads finish before the descriptors are counted again.
        Thread.sleep(300);
        assertTrue(fds() < before + 10); // the app's and the demo's send sockets are closed
    }

    /**
     * Counts the entries of /proc/self/fd, the process's open file descriptors, so it works only
     * where that directory exists, as on Linux.
     */
    static int fds() {
        return new java.io.File("/proc/self/fd").list().length;
    }
}
