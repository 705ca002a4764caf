/*
 * Extends the list preference with two hooks: one called when it is clicked, before the base class
 * opens its dialog, and one called when that dialog closes. A caller can use the click hook to
 * fill the entries just before they are shown.
 */
package de.welbetec.android.ezdoor;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class DynListPreference extends ListPreference {
    private DynListPreferenceOnClickListener click_listener = null;
    private DynListPreferenceOnCloseListener close_listener = null;

    public DynListPreference(Context c, AttributeSet att) {
        super(c, att);
    }

    public interface DynListPreferenceOnClickListener {
        boolean onPreferenceClick(DynListPreference lp);
    }

    public interface DynListPreferenceOnCloseListener {
        void onClose(DynListPreference lp);
    }

    public void setOnPreferenceClickListener(DynListPreferenceOnClickListener l) {
        click_listener = l;
    }

    public void setOnCloseListener(DynListPreferenceOnCloseListener l) {
        close_listener = l;
    }

    @Override
    protected void onClick() {
        if (click_listener != null) {
            // The listener's return value is ignored; the dialog opens anyway.
            click_listener.onPreferenceClick(this);
        }
        super.onClick();
    }

    @Override
    protected void onDialogClosed(boolean pos) {
        // Runs for positive and negative closes alike, before the base class handles the choice.
        if (close_listener != null) {
            close_listener.onClose(this);
        }
        super.onDialogClosed(pos);
    }
}
