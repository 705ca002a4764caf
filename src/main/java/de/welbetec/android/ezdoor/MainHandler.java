package de.welbetec.android.ezdoor;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

/**
 * Runs messages posted from other threads on the thread that created it. MSG_UDP carries input
 * text, MSG_TOUCH carries a touch button in arg1, MSG_RCVERR sets cur_eid from arg1.
 */
class MainHandler extends Handler {

    @Override
    public void handleMessage(Message msg) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;

        switch (msg.what) {
            case EZDoor.MSG_UDP:
                EZDoor.theApp.process_input((String) msg.obj);
                break;
            case EZDoor.MSG_TOUCH:
                EZDoor.theApp.process_touch(msg.arg1);
                break;
            case EZDoor.MSG_NOANSWER:
                EZDoor.theApp.reflect_state(EZDoor.ST_UNKNOWN);
                break;
            case EZDoor.MSG_RCVERR:
                EZDoor.cur_eid = msg.arg1;
                EZDoor.theApp.reflect_state(EZDoor.ST_ERROR);
                break;
            case EZDoor.MSG_BACKGROUND:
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
