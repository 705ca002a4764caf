package de.welbetec.android.ezdoor;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class DynListPreference extends ListPreference {
    private DynListPreferenceOnClickListener my_lst = null;
    private DynListPreferenceOnCloseListener my_cls = null;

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
        my_lst = l;
    }

    public void setOnCloseListener(DynListPreferenceOnCloseListener l) {
        my_cls = l;
    }

    /**
     * The listener runs before super.onClick shows the dialog, so it can change the entries first.
     * Its return value is ignored.
     */
    @Override
    protected void onClick() {
        if (my_lst != null) {
            my_lst.onPreferenceClick(this);
        }
        super.onClick();
    }

    /**
     * Runs before super stores a positive selection, so the listener still sees the old value.
     */
    @Override
    protected void onDialogClosed(boolean pos) {
        if (my_cls != null) {
            my_cls.onClose(this);
        }
        super.onDialogClosed(pos);
    }

    @Override
    protected void notifyChanged() {
        super.notifyChanged();
    }
}
