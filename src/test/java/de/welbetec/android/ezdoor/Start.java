package de.welbetec.android.ezdoor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: launches EZDoor in Robolectric as Android does, lets it run a few seconds and prints
 * what its main screen shows. Run it with `mvn test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // no gate exists here: the app's own demo gate answers
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("demo", true).commit();
        ActivityController<EZDoor> controller = Robolectric.buildActivity(EZDoor.class).setup();
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        EZDoor app = controller.get();
        TextView error = app.findViewById(R.id.errortext);
        System.out.println("EZDoor main screen");
        System.out.println("  error text: " + error.getText() + (error.getVisibility() == View.VISIBLE ? " (shown)" : " (hidden)"));
        System.out.println("  up arrow shown: " + (app.findViewById(R.id.moveup).getVisibility() == View.VISIBLE));
        System.out.println("  down arrow shown: " + (app.findViewById(R.id.movedown).getVisibility() == View.VISIBLE));
        System.out.println("  name: " + ((TextView) app.findViewById(R.id.nametext)).getText());
        System.out.println("  note: " + ((TextView) app.findViewById(R.id.demotext)).getText());
        System.out.println("  door state: " + EZDoor.cur_conn);
        controller.destroy();
    }
}
