package de.welbetec.android.ezdoor;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

/**
 * Runs messages posted from other threads on the thread that created it. For what: 1 carries input
 * text, 2 carries a touch button in arg1, 4 sets cur_eid from arg1.
 */
class MainHandler extends Handler {

    @Override
    public void handleMessage(Message msg) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;

        switch (msg.what) {
            case 1:
                EZDoor.theApp.process_input((String) msg.obj);
                break;
            case 2:
                EZDoor.theApp.process_touch(msg.arg1);
                break;
            case 3:
                EZDoor.theApp.reflect_state(6);
                break;
            case 4:
                EZDoor.cur_eid = msg.arg1;
                EZDoor.theApp.reflect_state(5);
                break;
            case 5:
                EZDoor.background = msg.obj.toString();
                EZDoor.redraw_background();
                // Stored under "background" so the choice survives a restart; apply writes
                // asynchronously.
                settings = PreferenceManager.getDefaultSharedPreferences(EZDoor.theApp);
                editor = settings.edit();
                editor.putString("background", EZDoor.background);
                editor.apply();
                break;
            default:
                break;
        }
    }
}
