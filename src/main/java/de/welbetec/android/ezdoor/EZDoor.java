/*
 * Controls a garage door from an Activity by exchanging UDP broadcasts on the local Wi-Fi.
 * Outgoing commands get a timestamp and are sent as plain 'M' frames or AES-encrypted 'm' frames
 * from a short-lived thread. A long-running receiver thread accepts 'H' frames and posts their
 * text to the Handler in hdl. process_input parses these pipe-separated replies, storing keys and
 * door settings in the default SharedPreferences; the static preference listener pushes admin
 * edits back to the door and starts background-image downloads. Shared state lives in static
 * fields, so onCreate must set theApp, display and hdl before the helpers that read them run.
 */
package de.welbetec.android.ezdoor;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EZDoor extends Activity {
	private final static String TAG = "EZDoor"; 
	/**
	 * Door state codes as received in "state" messages; reflect_state draws 0 to 4 normally and
	 * grays the picture with the stored error text for anything else, including the initial -1.
	 */
	public final static int ST_CLOSED = 0;
	public final static int ST_OPEN = 1;
	public final static int ST_MIDDLE = 2;
	public final static int ST_MOVEUP = 3;
	public final static int ST_MOVEDOWN = 4;
	public final static int ST_ERROR = 5;
	public final static int ST_UNKNOWN = 6;
	
	/**
	 * Button codes understood by process_touch.
	 */
	public static final int BUTTON_OPEN = 1;
	public static final int BUTTON_CLOSE = 2;
	public static final int BUTTON_STOP = 3;


	/**
	 * Values for Message.what posted to hdl by the worker threads and the preference listener.
	 */
	public static final int MSG_UDP = 1;
	public static final int MSG_TOUCH = 2;
	public static final int MSG_NOANSWER = 3;
	public static final int MSG_RCVERR = 4;
	public static final int MSG_BACKGROUND = 5;

	public static boolean open_up = true; 
	public static boolean open_down = false; 
	public static boolean open_left = false; 
	public static boolean open_right = false;
	
	/**
	 * cur_conn is the last state passed to reflect_state (-1 until the first one); cur_eid is the
	 * string resource shown in the error banner.
	 */
	public static int cur_conn = -1;
	public static int cur_eid = R.string.errinit;
	public static boolean is_connected;
	/**
	 * approach and sent_open are read together with cur_conn by the screen-off branch of the
	 * broadcast receiver.
	 */
	public static boolean approach = false;
	public static boolean sent_open = false;
	/**
	 * MAC of the admin device as reported by the door; isAdmin compares it with mymac.
	 */
	public static String admin;
	public static String thisname = "";
	/**
	 * warntime is in minutes, since reflect_state multiplies it by 60000 for the left-open timer;
	 * 0 disables that timer.
	 */
	public static int opentime = 0;
	public static int closetime = 0;
	public static int warntime = 0;
	public static int vibrate;

	/**
	 * An empty cur_key makes send_message send plain frames; otherwise its bytes are used as the
	 * AES key.
	 */
	public static String cur_key = "";
	public static String cur_garage = "";
	public static int version = 0;
	/**
	 * Uppercase hex without separators, so it can be compared directly with MAC fields in incoming
	 * messages.
	 */
	public static String mymac;
	private WifiManager.MulticastLock lock;

	private final static int BUFSIZ = 2048;
	public final static int PORT = 9065;

	/**
	 * Incremented by the receiver thread for every valid packet; send_message compares it before
	 * and after its wait, and volatile lets the sender thread see the receiver's updates.
	 */
	private static volatile int in_counter = 0;
	
	/**
	 * Static reference to the running activity, used by the static helpers and the static
	 * preference listener.
	 */
	static EZDoor theApp;
	public static Handler hdl;
	public static SettingsFragment settings = null;
	static DEMO demo = null;
	static String background = "";
	
	/**
	 * Kept static so onDestroy can close it, which makes the blocked receive throw and ends the
	 * receiver loop.
	 */
	static DatagramSocket socket_in;
	private static Display display;
	
	/**
	 * True only when both MACs are known and equal.
	 */
	public static boolean isAdmin() {
		return (admin != null) && (mymac != null)
				&& admin.equals(mymac);
	}
	
	/**
	 * Reads the Wi-Fi network entry from ConnectivityManager and reports whether it is connected.
	 */
	public boolean isConnectedViaWifi() 
	{    
	   ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	   NetworkInfo mWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	   return mWifi.isConnected();
	}

	/**
	 * Shows the no-Wi-Fi toast and returns false when Wi-Fi is down, so callers can skip sending.
	 */
	private boolean wifi_ok_msg() {
		if (!isConnectedViaWifi()) {
			Toast.makeText(this, R.string.nowifi, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}
	
	/**
	 * Uses Display.getSize on API 13 and later and the older width/height getters before that;
	 * display is assigned in onCreate, so this must not run earlier.
	 */
	@SuppressLint("NewApi")
	public static Point get_display_size() {
		Point s = new Point();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(s);
		} else {
			s.x = display.getWidth();
			s.y = display.getHeight();
        }		
		return s;
	}
	
	/**
	 * Starts one thread that binds PORT and loops until an exception, including the one caused by
	 * closing socket_in; it then closes the socket and posts MSG_RCVERR with the norcvsock text.
	 */
	public static void receive_messages() {
		// receive UDP messages
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[BUFSIZ];
				try {
					// The wildcard address lets the socket receive broadcasts arriving on any
					// interface.
					InetAddress input = InetAddress.getByName("0.0.0.0");
	 				socket_in = new DatagramSocket(PORT, input);
					socket_in.setBroadcast(true);
					socket_in.setReuseAddress(true);
					// The address and port given here matter only for sending; each receive
					// overwrites them with the sender's.
					DatagramPacket packet = new DatagramPacket(buffer,
								buffer.length, input, PORT);
					while (true) {
						// 'packet' has been rigged to point to 'buffer',
						// so by receiving a packet, the buffer also gets filled
						Log.d(TAG, "receiving");
						socket_in.receive(packet);
						int l = packet.getLength();
						// A valid frame is non-empty, starts with 'H' and ends with a NUL byte;
						// for example the four bytes 'H','a','b',0 give l = 4 and the string "ab"
						// from offset 1, length 2.
						if (l > 0 && buffer[l - 1] == 0 && buffer[0] == 'H') {
							// Counted before posting, so a sender waiting for an answer sees the
							// change.
							in_counter++;
							// drop the leading 'H' and the trailing NUL byte
							String str = new String(buffer, 1, l - 2, "UTF-8");
							Log.d(TAG, "received: " + l + " bytes: " + str);
							Message msg = hdl.obtainMessage();
							msg.what = MSG_UDP;
							msg.obj = str;
							msg.sendToTarget();
						}
						else {
							Log.d(TAG, "received junk.");
						}
						// receive shrinks the packet length to the last datagram's size; resetting
						// it lets the next, possibly longer, datagram use the whole buffer instead
						// of being cut short.
						packet.setLength(buffer.length);
					}
				} catch (final Exception e) {
					Log.d(TAG, "RX " + e.toString());
					if (socket_in != null) {
						socket_in.close();
					}
					Message msg = hdl.obtainMessage();
					msg.what = MSG_RCVERR;
					msg.arg1 = R.string.norcvsock;
					msg.sendToTarget();
				}
			}
		}).start();
	}
	
	/**
	 * Cipher.init picks a random IV for CBC, and the result is 'm' + IV + ciphertext; with the
	 * 16-byte AES IV, 20 bytes of cleartext pad to 32, giving 1 + 16 + 32 = 49 bytes. A key whose
	 * length is not a valid AES size makes init throw, which send_message catches and logs.
	 */
	private static byte[] encrypt(byte[] key, byte [] clear) throws Exception
	{
	    SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
	    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
	    cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
	    byte[] iv = cipher.getIV();
	    byte[] enc = cipher.doFinal(clear);
	    byte[] res = new byte[1 + iv.length + enc.length];
	    res[0] = 'm';
	    System.arraycopy(iv, 0, res, 1, iv.length);
	    System.arraycopy(enc, 0, res, 1 + iv.length, enc.length);
	    return res;
	}

	/**
	 * Prefixes data with the local time as "yyyy-MM-dd HH:mm:ss|", taken on the calling thread,
	 * then sends it from a new thread; "learn" always goes out in plain text, even when a key is
	 * set.
	 */
	public static void send_message(final String data, final boolean has_answer) {
		SimpleDateFormat fmt = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
		final boolean do_uncrypted = cur_key.equals("") || data.equals("learn");
		final String d = fmt.format(new Date());
		final String string = d + "|" + data;
		// send part
		new Thread(new Runnable() {
			@Override
			public void run() {
				DatagramSocket socket = null;
				try { 
					byte[] total;
					if (do_uncrypted) {
						// The plain frame mirrors the received format: a leading letter, the text,
						// and a trailing NUL.
						String s = "M" + string + '\0';
						total = s.getBytes();
						Log.d(TAG,
								"sending 'M' packet: " + total.length + ": "
										+ string);
					}
					else {
						total = encrypt(cur_key.getBytes(), string.getBytes());
						Log.d(TAG,
								"sending 'm' packet " + total.length);
					}
					// The target defaults to the limited broadcast address and can be overridden
					// with the ezdoor.bcast system property.
					InetAddress bcast = InetAddress.getByName(System.getProperty("ezdoor.bcast", "255.255.255.255"));
					socket = new DatagramSocket();
					socket.setReuseAddress(true);
					socket.setBroadcast(true);
					DatagramPacket packet = new DatagramPacket(
								total,
								total.length,
								bcast,
								PORT);
					socket.send(packet);
				} 
				catch (Exception e) {
					Log.d(TAG, "TX " + e.toString());
				}
				// The socket is closed whether or not the send failed.
				if (socket != null) {
					socket.close();
				}
				// The demo object gets the same plaintext string, whether or not the send
				// succeeded.
				if (demo != null) {
					demo.received(string);
				}
				// The counter is read before a 1700 ms sleep, and MSG_NOANSWER is posted only if
				// no packet arrived meanwhile; any valid packet counts, not just a reply to this
				// message. If the sleep is interrupted, c is set one below the counter so no
				// message is posted.
				if (has_answer) {
					int c = in_counter;
					try {
						Thread.sleep(1700);
					} catch (Exception e) {
						Log.d(TAG, e.toString());
						c = in_counter - 1;
					}
					if (c == in_counter) {
						Log.d(TAG, "no-answer-message");
						Message msg = Message.obtain();
						msg.what = MSG_NOANSWER;
						hdl.sendMessage(msg);
					}
				}
			}
		}).start();
	}

	/**
	 * Static listener registered in onCreate and removed in onDestroy; image_name and image_id are
	 * set on the main thread just before the download thread reads them.
	 */
	static SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		String image_name;
		String image_id;

		// Fetches six parts, n = 0 to 5, into private files named image_name_n and stops at the
		// first failure; n only reaches 6 when no part failed, so MSG_BACKGROUND is posted only
		// for a complete set.
		void get_background_images() {   // Needs network, so it runs off the main thread
			int n;
			byte[] buffer = new byte[BUFSIZ];
			for (n = 0; n < 6; n++) {
				try {
					// The host can be overridden with the ezdoor.imghost system property.
					URL url = new URL(System.getProperty("ezdoor.imghost", "https://www.doorvendor.example") + "/garage/getimg.php?id="
							+ image_id + "&n=" + n);
					InputStream is = url.openStream();
					OutputStream os = theApp.openFileOutput(image_name + "_" + n,
							MODE_PRIVATE);
					int total = 0;
					int len;

					try {
						while ((len = is.read(buffer)) != -1) {
							os.write(buffer, 0, len);
							total += len;
						}
					} finally {
						is.close();
						os.close();
					}
					Log.d(TAG, "received " + image_name + "_" + n
							+ " with " + total + " bytes.");
	            } catch (final Exception e) {  // MalformedURLException, IOException
	            	break;
	            }
			}
			if (n == 6) {
				Message msg = Message.obtain();
				msg.what = MSG_BACKGROUND;
				msg.obj = image_name;
				hdl.sendMessage(msg);
			}
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			Log.d(TAG, "changed " + key);
			// Only the admin device sends opentime, closetime and name changes to the door.
			// process_input writes these same keys, so on the admin device a sysaoc reply that
			// changes them can be echoed back as set messages.
			if (isAdmin()) {
				if (key.equals("tor_opentime")) {
					// A stored value that is not a number makes parseInt throw out of this
					// callback.
					opentime = Integer.parseInt(sharedPreferences.getString(key, "5"));
					send_message("set|opentime|" + opentime, false);
					if (settings != null) {
						settings.changed_opentime(true);
					}
				}
				else if (key.equals("tor_closetime")) {
					closetime = Integer.parseInt(sharedPreferences.getString(key, "5"));
					send_message("set|closetime|" + closetime, false);
					if (settings != null) {
						settings.changed_closetime(true);
					}
				}
				else if (key.equals("tor_name")) {
					thisname = sharedPreferences.getString(key, "");
					reflect_name();
					send_message("set|name|" + thisname, false);
					if (settings != null) {
						settings.changed_name(true);
					}
				}
			}
			// approach and warning time are handled on any device, admin or not.
			if (key.equals("tor_approach")) {
				approach = sharedPreferences.getBoolean(key, false);
				send_message("set|approach|" + (approach ? "1" : "0"), false);
			}
			else if (key.equals("tor_warning")) {
				warntime = Integer.parseInt(sharedPreferences.getString(key, "5"));
				if (settings != null) {
					settings.changed_warntime();
				}
			}
			else if (key.equals("tor_download")) {
				// The larger screen dimension always comes first in image_id, so a 1080x1920
				// screen gives id_1920_1080 in both portrait and landscape.
				Point s = get_display_size();
				final String id = sharedPreferences.getString("tor_download", "");
				if (!id.equals("")) {
					image_name = id;
					if (s.x > s.y) {
						image_id = id + "_" + s.x + "_" + s.y;
					} else {
						image_id = id + "_" + s.y + "_" + s.x;
					}
					Toast.makeText(theApp, R.string.imgdlstarted, Toast.LENGTH_LONG).show();
					// The download runs on its own thread because network access is not allowed on
					// the main thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							get_background_images();
						}
					}).start();
				}
			}
			else if (key.equals("tor_version")) {
				// getInt throws ClassCastException if the key holds another type; version then
				// falls back to 0.
				try {
					version = sharedPreferences.getInt("tor_version", 0);
				} catch (Exception e) {
					version = 0;
				}
			}
			else if (key.equals("demo")) {
				// Each change of the demo flag creates a fresh DEMO object or clears it.
				demo = sharedPreferences.getBoolean(key, false) ? new DEMO() : null;
			}
		}
	};

	BroadcastReceiver rcv;

	public static void redraw_background() {
		// Makes the surface view reload its mode and redraw.
		surface v = (surface) theApp.findViewById(R.id.surface);
		v.reload_mode();
		v.invalidate();
	}

	private static void reflect_name() {
		TextView t = (TextView) theApp.findViewById(R.id.nametext);
		// The name view may be absent from the current layout, so the update is skipped then.
		if (t != null) {
			t.setText(thisname);
		}
	}

	/**
	 * Last state in the range 0 to 4 that reflect_state displayed; error states leave it alone, so
	 * the left-open check still sees an open door after a temporary error.
	 */
	private static int last_shown_conn = -1;

	/**
	 * Timer for the left-open check; removeCallbacksAndMessages(null) on it cancels every pending
	 * check at once.
	 */
	private static Handler left_open_hdl = new Handler();

	/**
	 * Runs warntime minutes after the door was shown open and notifies only if that is still the
	 * last normal state shown. Notification id 0 is reused, so a later warning replaces an earlier
	 * one.
	 */
	final static Runnable left_open_thread = new Runnable() {
		public void run() {
			Log.d("LEFTOPEN", "last_shown=" + last_shown_conn);
			if (last_shown_conn == ST_OPEN) {
				Notification.Builder mBuilder = new Notification.Builder(
						theApp)
						.setSmallIcon(R.drawable.notify)
						.setContentTitle(theApp.getString(R.string.notif_hdr))
						.setContentText(theApp.getString(R.string.notif_open))
						.setDefaults(Notification.DEFAULT_ALL)
						.setAutoCancel(true);

			    Intent i = new Intent();
			    PendingIntent pi = PendingIntent.getActivity(theApp, 0, i, 0);
				mBuilder.setContentIntent(pi);
				// Gets an instance of the NotificationManager service
				@SuppressLint("ServiceCast") NotificationManager mNotificationManager = (NotificationManager) theApp
						.getSystemService(NOTIFICATION_SERVICE);
						// Builds the notification and issues it.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					mNotificationManager.notify(0, mBuilder.getNotification());
				} else {
					mNotificationManager.notify(0, mBuilder.build());
				}
			}
		}
	};

	/**
	 * Redraws only when the state code or the selected error text changed, so repeated identical
	 * reports neither touch the views nor restart the left-open timer. For example, state 6 with
	 * is_connected false selects errnowlan, which differs from the initial errinit and forces a
	 * redraw.
	 */
	public void reflect_state(int conn) {
		boolean disp = false;
		if (conn != cur_conn) {
			disp = true;
			cur_conn = conn;
		}
		// For codes outside 0 to 5 the error text depends on Wi-Fi: connected but no usable state
		// gives errnoconn, no Wi-Fi gives errnowlan.
		if (cur_conn < ST_CLOSED || cur_conn > ST_ERROR) {
			int eid;
			if (is_connected) {
				eid = R.string.errnoconn;
			} else {
				eid = R.string.errnowlan;
			}
			if (eid != cur_eid) {
				disp = true;
				cur_eid = eid;
			}
		}
		ImageView ivup = (ImageView) findViewById(R.id.moveup);
		ImageView ivdown = (ImageView) findViewById(R.id.movedown);
		if (disp && ivup != null && ivdown != null) {
			surface v = (surface) findViewById(R.id.surface);
			int vup;
			int vdn;
			int opn;
			// opn: 0 = closed, 1 = open, 2 = in between
			switch (cur_conn)
			{
				case ST_MOVEUP:
					vup = View.VISIBLE;
					vdn = View.INVISIBLE;
					opn = 2;
					break;
				case ST_MOVEDOWN:
					vup = View.INVISIBLE;
					vdn = View.VISIBLE;
					opn = 2;
					break;
				case ST_OPEN:
					vup = View.INVISIBLE;
					vdn = View.INVISIBLE;
					opn = 1;
					break;
				case ST_CLOSED:
					vup = View.INVISIBLE;
					vdn = View.INVISIBLE;
					opn = 0;
					break;
				default:
					vup = View.INVISIBLE;
					vdn = View.INVISIBLE;
					opn = 2;
					break;
			}
			ivup.setVisibility(vup);
			ivdown.setVisibility(vdn);
			v.set_mode(opn);
			TextView tv = (TextView) findViewById(R.id.errortext);
            if (cur_conn >= ST_CLOSED && cur_conn <= ST_MOVEDOWN) {
                v.set_gray(false);
                tv.setVisibility(View.INVISIBLE);
                // Each change into the open state posts a new delayed check; any other normal
                // state clears all pending checks, while error states leave them in place.
                if (opn == 1 && warntime > 0) {
    				Log.d("LEFTOPEN", "start");
                    left_open_hdl.postDelayed(left_open_thread, warntime * 60000);
				} else {
                    Log.d("LEFTOPEN", "stopall " + cur_conn);
                    left_open_hdl.removeCallbacksAndMessages(null);
                }
                last_shown_conn = cur_conn;
            }
            else {
                v.set_gray(true);
                tv.setText(cur_eid);
                tv.setVisibility(View.VISIBLE);
            }

			v.invalidate();
	    }
	}
	
	/**
	 * Handles two escapes: a backslash followed by x and two hex digits becomes that character, so
	 * "a\x41b" gives "aAb", and a backslash before any other character keeps that character. The
	 * output is never longer than the input, so dst can be sized n.
	 */
	public static String unEscapePipe(String str)
	{
		if (str == null) {
			return null;
		}
		char[] buf = str.toCharArray();
		int n = buf.length;
		char[] dst = new char[n];
		int j = 0;
		char[] chr = new char[2];
		for (int i=0; i<n; i++) {
			if (buf[i] == '\\') {
				i++;
				switch (buf[i]) {
				case 'x':
					chr[0] = buf[++i];
					chr[1] = buf[++i];
					dst[j++] = (char) Integer.parseInt(new String(chr), 16);
					break;
				default:
					dst[j++] = buf[i];
				}
			}
			else {
				dst[j++] = buf[i];
			}
		}
		return new String(dst,0,j);
	}
		
	/**
	 * Messages look like "source|cmd|args"; cmd is compared case-insensitively, each command needs
	 * an exact field count, and anything unmatched is ignored. Numeric fields go through parseInt,
	 * which throws NumberFormatException to the caller on bad input.
	 */
	public void process_input(String s){
		String[] f = s.split("\\|");
		if (f.length >= 2) {
			String cmd = f[1].toLowerCase();
			Log.d(TAG, "cmd: " + cmd);
			// A key is accepted only when the message names this device's MAC; after saving it, a
			// query is sent, now encrypted unless the unescaped key is empty.
			if (cmd.equals("mkey") && f.length == 4 && f[3].equals(mymac)) {
				cur_key = unEscapePipe(f[2]);
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putString("key", cur_key);
				editor.apply();
				send_message("query", true);
			}
			else if (cmd.equals("sysaoc") && f.length == 5) {
				admin = f[2];
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putString("adminmac", admin);
				editor.putString("tor_opentime", f[3]);
				editor.putString("tor_closetime", f[4]);
				editor.apply();
			}
			else if (cmd.equals("sysaocn") && f.length == 6) {
				admin = f[2];
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putString("adminmac", admin);
				editor.putString("tor_opentime", f[3]);
				editor.putString("tor_closetime", f[4]);
				editor.putString("tor_name", f[5]);
				editor.apply();
			}
			else if (cmd.equals("sysaocnvp") && f.length == 8) {
				admin = f[2];
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putString("adminmac", admin);
				editor.putString("tor_opentime", f[3]);
				editor.putString("tor_closetime", f[4]);
				editor.putString("tor_name", f[5]);
				editor.putInt("tor_version", Integer.parseInt(f[6]));
				editor.putInt("tor_port", Integer.parseInt(f[7]));
				editor.apply();
			}
			else if (cmd.equals("ping") && f.length == 3 && f[2].equals(mymac)) {
				send_message("pong", false);
			}
			else if (cmd.equals("state") && f.length == 3) {
				if (!f[0].equals(cur_garage)) {
					cur_garage = f[0];
				}
				reflect_state(Integer.parseInt(f[2]));
			}
			else if (f.length == 4 && f[2].equals("opentime")) {
				opentime = Integer.parseInt(f[3]);
			}
			else if (f.length == 4 && f[2].equals("closetime")) {
				closetime = Integer.parseInt(f[3]);
			}
			else if (f.length == 4 && f[2].equals("name")) {
				thisname = f[3];
				reflect_name();
			}
			else if (f.length == 4 && f[2].equals("approach")) {
				approach = f[3].equals("1");
			}
		}
	}

	/**
	 * Each button sends its command and waits for an answer; sent_open records whether the last
	 * command was open, which the screen-off handler checks. Unknown codes send nothing.
	 */
	public void process_touch(int button){
		switch (button)
		{
		case BUTTON_CLOSE:
			send_message("close", true);
			sent_open = false;
			break;
		case BUTTON_STOP:
			send_message("stop", true);
			sent_open = false;
			break;
		case BUTTON_OPEN:
			send_message("open", true);
			sent_open = true;
			break;
		}
	}

	/**
	 * Registered on the application context and kept in rcv so unregister_receiver can remove it.
	 */
	private void register_receiver() {
	    IntentFilter f = new IntentFilter();
	    f.addAction(Intent.ACTION_SCREEN_OFF);
	    f.addAction(Intent.ACTION_SCREEN_ON);
	    f.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	    f.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
	    Log.d(TAG, "creating BroadcastReceiver");
	    rcv = new BroadcastReceiver(){
	            @Override
	            public void onReceive(Context context, Intent intent) {
	                String action = intent.getAction();
	                // When the screen turns on, Wi-Fi is reassociated and the door state is
	                // queried again.
	                if(action.equals(Intent.ACTION_SCREEN_ON)) {
	                    Log.d(TAG, "ACTION_SCREEN_ON");
						WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
						wifi.reassociate();
						send_message("query", true);
	                }
	                else if(action.equals(Intent.ACTION_SCREEN_OFF)) {
	                    Log.d(TAG, "ACTION_SCREEN_OFF " + sent_open + " " + (cur_conn == ST_OPEN) + " " + approach);
	                	// Wi-Fi is switched off and on again only when this device sent the last
	                	// open, the door is shown open and approach mode is on.
	                	if (sent_open && cur_conn == ST_OPEN && approach) {
							WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
							wifi.setWifiEnabled(false);
							wifi.setWifiEnabled(true);
	                	}
	                }
	            }  
	    };
	    getApplicationContext().registerReceiver(rcv, f);
	}

	private void unregister_receiver() {
	    // unregisterReceiver throws IllegalArgumentException for a receiver that is not
	    // registered; that case is logged and ignored.
	    try {
	    	getApplicationContext().unregisterReceiver(rcv);
	    }
	    catch (IllegalArgumentException e) {
	    	Log.d(TAG, "exception " + e.toString());
	    }
	    rcv = null;
	}

	/**
	 * Looks for the wlan0 interface and writes each hardware address byte as two uppercase hex
	 * digits, e.g. bytes 0A and 1B give "0A1B"; if there is no such interface, no address or an
	 * error, it returns the same fixed string.
	 */
	private String read_mac_address_M() {
		try {
		    List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());

		    for (NetworkInterface nif : all) {
		        if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

		        byte[] macBytes = nif.getHardwareAddress();
		        if ((macBytes == null)) {
		            return "020000000000";
		        }

		        StringBuilder res1 = new StringBuilder();
		        for (byte b : macBytes) {
		            res1.append(String.format("%02X",b));
		        }

		        return res1.toString();
		    }

		} catch (Exception ex) {
		}
		return "020000000000";
	}
	
	/**
	 * Both paths yield uppercase hex without colons; before Android M the address comes from
	 * WifiInfo with the colons stripped.
	 */
	private void read_mac_address() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			WifiManager wifiMan = (WifiManager) this.getSystemService(
					Context.WIFI_SERVICE);
					WifiInfo wifiInf = wifiMan.getConnectionInfo();
					mymac = wifiInf.getMacAddress().replaceAll(":", "").toUpperCase();
		}
		else {
			mymac = read_mac_address_M();
		}
	}
	
	/**
	 * Static fields outlive the activity within a process, so they are reset here. The multicast
	 * lock is held until onDestroy so broadcast packets reach the app. hdl must be assigned before
	 * receive_messages and send_message start threads that post to it.
	 */
	@SuppressLint("ShowToast")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		theApp = this;
	    WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
	    lock = wifi.createMulticastLock("Garage");
	    lock.acquire();
	    vibrate = 50;
	    cur_conn = -1;
	    cur_eid = R.string.errinit;
	    in_counter = 0;
	    mymac = "";
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
		setContentView(R.layout.activity_garage);
		surface v = (surface) findViewById(R.id.surface);
		v.set_gray(true);
		TextView tv = (TextView) findViewById(R.id.errortext);
		tv.setText(cur_eid);

        register_receiver();

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		sharedPref.registerOnSharedPreferenceChangeListener(listener);
		cur_key = sharedPref.getString("key", "");
		background = sharedPref.getString("background", "");
		thisname = sharedPref.getString("tor_name", "");
		approach = sharedPref.getBoolean("tor_approach", false);
		// Stored strings are parsed with parseInt; the warning default "0" leaves the left-open
		// timer off.
		opentime = Integer.parseInt(sharedPref.getString("tor_opentime", "5"));
		closetime = Integer.parseInt(sharedPref.getString("tor_closetime", "5"));
		warntime = Integer.parseInt(sharedPref.getString("tor_warning", "0"));
		version = sharedPref.getInt("tor_version", 0);
		demo = sharedPref.getBoolean("demo", false) ? new DEMO() : null;

		Log.d(TAG, "device key " + (cur_key.equals("") ? "not set" : "set"));

		TextView txt = (TextView) findViewById(R.id.demotext);
		if (background.equals("")) {
			txt.setText(R.string.defbkgnd);
		} else {
			txt.setVisibility(View.INVISIBLE);
		}

		// connectivity monitoring
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// is_connected chooses between the two error texts; the MAC is read only when Wi-Fi is up,
		// otherwise mymac stays "".
		is_connected = mWifi.isConnected();
		if (is_connected) {
        	read_mac_address();
		}
		// cur_conn is -1 here, so this first call always redraws, showing the gray door and the
		// error text.
		reflect_state(ST_UNKNOWN);
		reflect_name();
		hdl = new MainHandler();
		receive_messages();
		send_message("query", true);
	}

	/**
	 * Method to recursively access and unbind all views
	 * from the given ViewGroup
	 */
	private void unbind_drawables(View view) {
	    // Clearing the background callback drops the drawable's reference to the view; AdapterView
	    // is skipped because it does not support removeAllViews.
	    if (view.getBackground() != null) {
	    	view.getBackground().setCallback(null);
	    }
	    if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
	    	for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	    		unbind_drawables(((ViewGroup) view).getChildAt(i));
	    	}
	    	((ViewGroup) view).removeAllViews();
	    }
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		// Closing the socket ends the receiver thread through its exception path, which still
		// posts MSG_RCVERR to hdl.
		if (socket_in != null) {
			socket_in.close();
		}

		unregister_receiver();

		unbind_drawables(findViewById(R.id.main_layout));

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		sharedPref.unregisterOnSharedPreferenceChangeListener(listener);
		// Releases the multicast lock acquired in onCreate.
		lock.release();
		System.gc();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.ezdoor, menu);
		return true;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		// Learning is sent only with Wi-Fi up; opening the settings first sends sysvars so the
		// door's reply can refresh the stored values; the web page item opens a fixed URL in the
		// browser.
		switch (id) {
		case R.id.idm_learn:
			if (wifi_ok_msg()) {
				send_message("learn", true);
			}
			break;
		case R.id.idm_settings:
			send_message("sysvars", true);
			Intent i = new Intent(this, Settings.class);
			startActivity(i);
			break;
		case R.id.idm_webpage:
			Uri uri = Uri.parse("https://www.doorvendor.example/index.html?id=ezdoor/index.html");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
			break;
		}
		return true;
	}
}
