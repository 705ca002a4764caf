/*
 * Simulates the door controller locally: received splits a pipe-separated command, updates state
 * and broadcasts the new state over UDP through send. An open or close also starts a timer thread.
 * That thread waits on the shared lock for the configured open or close time and then finishes the
 * move, unless a newer timer has started. A stop during a move sets ST_MIDDLE and wakes every
 * waiting timer early. The state field is read and written by the caller's thread and by timer
 * threads.
 */
package de.welbetec.android.ezdoor;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class DEMO {
    private static final String TAG = "EZDoor/Demo";
    /**
     * Static, so all instances share it: timers wait on it and a stop notifies it.
     */
    private static final Object lock = new Object();
    public int state = EZDoor.ST_CLOSED;
    /**
     * Counts timer starts, so each timer can check whether it is still the newest one.
     */
    private volatile int timers = 0;

    DEMO() {
        ;
    }

    void start_timer() {
        // Captured before the thread starts, so a second open or close makes this timer's number
        // stale.
        final int timer = ++timers;
        new Thread(new Runnable() {
            public void run() {
                Log.d(TAG, "timer start " + state);
                synchronized (lock) {
                    try {
                        int intv;

                        // The state is read when the thread runs; received sets it before
                        // start_timer, so an open picks opentime.
                        if (state == EZDoor.ST_MOVEUP)
                            intv = EZDoor.opentime;
                        else
                            intv = EZDoor.closetime;
                        // Times are in seconds, so an opentime of 20 waits 20000 ms. A "stop"
                        // notify ends the waits early, and a time of 0 waits until notified.
                        lock.wait(intv * 1000);
                    } catch (Exception e) {
                        Log.d(TAG, "wait exception" + e.toString());
                        // An interrupted timer returns without touching state.
                        return;
                    }
                }
                Log.d(TAG, "timer done " + state);
                // A later open or close has its own timer; this one is done.
                if (timer != timers)
                    return;
                // When started by "open" (ST_MOVEUP) the timer ends in ST_OPEN, by "close"
                // (ST_MOVEDOWN) in ST_CLOSED; a "stop" (ST_MIDDLE) leaves the door where it halted.
                if (state == EZDoor.ST_MOVEUP) {
                    state = EZDoor.ST_OPEN;
                    send("<time>|state|" + state);
                } else if (state == EZDoor.ST_MOVEDOWN) {
                    state = EZDoor.ST_CLOSED;
                    send("<time>|state|" + state);
                }
            }
        }).start();
    }

    void send(final String result) {
        // The packet text is prefixed with "H" and NUL-terminated; sr drops the NUL only for the
        // log line.
        final String s = "H" + result + '\0';
        final String sr = "H" + result;
        new Thread(new Runnable() {
            public void run() {
                DatagramSocket socket = null;
                try {
                    byte[] total = s.getBytes();
                    // The target comes from a system property and defaults to the limited
                    // broadcast address.
                    InetAddress bcast = InetAddress.getByName(System.getProperty("ezdoor.bcast", "255.255.255.255"));
                    socket = new DatagramSocket();
                    socket.setReuseAddress(true);
                    // Sending to a broadcast address needs this flag set first.
                    socket.setBroadcast(true);

                    DatagramPacket pkt = new DatagramPacket(total, total.length, bcast, EZDoor.PORT);
                    socket.send(pkt);
                    Log.d(TAG, "sent " + sr);
                } catch (Exception e) {
                    Log.d(TAG, e.toString());
                }
                // Reached after the catch, so the socket is closed whether or not the send failed.
                if (socket != null) {
                    socket.close();
                }
            }
        }).start();
    }

    void received(String cmd) {
        // The pipe is regex-escaped; f[0] is ignored and exactly two fields are required, so
        // "x|open" gives ["x","open"], while "x|" splits to ["x"] and matches nothing.
        String[] f = cmd.split("\\|");
        String result = null;

        if (f.length == 2 && f[1].equals("query")) {
            result = "<time>|state|" + state;
        } else if (f.length == 2 && f[1].equals("open")) {
            state = EZDoor.ST_MOVEUP;
            start_timer();
            result = "<time>|state|" + state;
        } else if (f.length == 2 && f[1].equals("close")) {
            state = EZDoor.ST_MOVEDOWN;
            start_timer();
            result = "<time>|state|" + state;
        } else if (f.length == 2 && f[1].equals("stop")) {
            // Stop changes nothing unless the door is moving, but it still reports the current
            // state.
            if (state == EZDoor.ST_MOVEUP || state == EZDoor.ST_MOVEDOWN) {
                state = EZDoor.ST_MIDDLE;
                synchronized (lock) {
                    // notifyAll must hold the lock; woken timers see ST_MIDDLE and leave the state
                    // as it is.
                    lock.notifyAll();
                }
            }
            result = "<time>|state|" + state;
        }
        // Unknown commands get no reply at all.
        if (result != null) {
            Log.d(TAG, "sending " + result);
            send(result);
        } else
            Log.d(TAG, "nothing");
    }
}
