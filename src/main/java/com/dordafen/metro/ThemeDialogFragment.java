/*
 * Single-choice dialog for the night mode: the stored "theme" string picks the checked item, and a
 * click stores the new index, closes the dialog and applies the matching mode.
 */
package com.dordafen.metro;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;

import com.dordafen.metro.hamburg.R;

// Choice of system / light / dark theme: pref "theme" "0"/"1"/"2", applied at once as MainIntroActivity applies it.
public class ThemeDialogFragment extends DialogFragment {
    /**
     * Indexed both by the stored value and by the order of R.array.theme_entries, so all three
     * must stay in this order.
     */
    static final int[] modes = {AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_YES};

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A stored value that is not a number makes parseInt throw.
        int selected = Integer.parseInt(MyApplication.prefs.getString("theme", "0"));
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.theme_title)
                .setSingleChoiceItems(R.array.theme_entries, selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MyApplication.prefsEditor.putString("theme", String.valueOf(which)).commit();
                        dialog.dismiss();
                        AppCompatDelegate.setDefaultNightMode(modes[which]);
                    }
                })
                .create();
    }
}
