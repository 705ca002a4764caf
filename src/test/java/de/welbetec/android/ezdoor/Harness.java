package de.welbetec.android.ezdoor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

/** What the tests share: the app started as Android starts it, and a gate on UDP 9065. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    ActivityController<EZDoor> main;
    ActivityController<Settings> settings;
    EZDoor app;
    DatagramSocket gate;

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static void wifi(boolean on) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** The test plays the gate: it holds UDP 9065 before the app starts, so all that the app sends reaches it. */
    void gate() throws Exception {
        gate = new DatagramSocket(EZDoor.PORT);
        gate.setSoTimeout(4000);
    }

    void start() {
        main = Robolectric.buildActivity(EZDoor.class).setup();
        app = main.get();
    }

    SettingsFragment settings() {
        settings = Robolectric.buildActivity(Settings.class).setup();
        return EZDoor.settings;
    }

    @After
    public void stop() throws Exception {
        if (settings != null) settings.destroy();
        if (main != null) main.destroy();
        if (gate != null) gate.close();
        // the app's send threads wait 1.7 s for an answer before they report none
        Thread.sleep(1800);
    }

    byte[] packet() throws Exception {
        DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
        gate.receive(p);
        return java.util.Arrays.copyOf(p.getData(), p.getLength());
    }

    /** The next packet at the gate, without its leading letter, its time and its NUL: "query", "state|0". */
    String next() throws Exception {
        String s = new String(packet(), "UTF-8");
        return s.substring(s.indexOf('|') + 1, s.length() - 1);
    }

    /** Reads packets at the gate until this one comes. */
    void expect(String what) throws Exception {
        while (!next().equals(what)) ;
    }

    /** A gate's message over UDP to 127.0.0.1:9065, where the app listens. */
    static void send(String msg) throws Exception {
        byte[] b = ("H" + msg + '\0').getBytes("UTF-8");
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), EZDoor.PORT));
        }
    }

    /** A gate's message handed on as the receive thread hands it, for when the test holds the port. */
    static void deliver(String msg) {
        EZDoor.hdl.obtainMessage(EZDoor.MSG_UDP, msg).sendToTarget();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void until(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** A finger from (x0, y0) to (x1, y1) on the door picture. */
    void swipe(float x0, float y0, float x1, float y1) {
        View v = app.findViewById(R.id.surface);
        long t = SystemClock.uptimeMillis();
        v.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        v.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
        idle();
    }

    boolean shown(int id) {
        return app.findViewById(id).getVisibility() == View.VISIBLE;
    }

    String text(int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }

    Object surface(String field) throws Exception {
        Field f = surface.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(app.findViewById(R.id.surface));
    }

    /** The door picture: 0 closed, 1 open, 2 in between. */
    int picture() throws Exception {
        return (Integer) surface("mode");
    }

    boolean grey() throws Exception {
        return ((Paint) surface("paint")).getColorFilter() != null;
    }

    static Preference pref(String key) {
        return EZDoor.settings.findPreference(key);
    }
}
