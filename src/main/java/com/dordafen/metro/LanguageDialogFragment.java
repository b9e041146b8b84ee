/*
 * Shows a single-choice dialog of languages and applies the one picked. onCreate loads the display
 * names, the parallel array of codes and the stored "lang" preference. onCreateDialog checks the
 * matching entry. A click on a different entry saves it, switches the app language and refreshes
 * the hosting MainIntroActivity.
 */
package com.dordafen.metro;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dordafen.metro.hamburg.R;

public class LanguageDialogFragment extends DialogFragment {
	private int selectedIndex;

	private CharSequence[] entries;

	private CharSequence[] entryValues;

	private String selectedValue;

	private int findSelectedIndex() {
		return findIndexOfValue(selectedValue);
	}

	DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Tapping the entry that is already checked only closes the dialog.
			if (selectedIndex != which) {
				selectedIndex = which;
				selectedValue = entryValues[selectedIndex].toString();
				// commit() writes the preference synchronously, before the language is applied.
				MyApplication.prefsEditor.putString("lang", selectedValue).commit();
				MyApplication app = (MyApplication) (getActivity().getApplicationContext());
				app.setLanguage(selectedValue);

				((MainIntroActivity)getActivity()).refresh();
			}
			dialog.dismiss();
		}
	};

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(getString(R.string.action_settings));

		builder.setPositiveButton(null, null);

		selectedIndex = findSelectedIndex();
		builder.setSingleChoiceItems(entries, selectedIndex, onClickListener);

		return builder.create();
	}

	/**
	 * Scans from the end, so with duplicate values the last index wins. Returns -1 for a null or
	 * unknown value, which leaves no entry checked.
	 */
	public int findIndexOfValue(String value) {
		if (value != null && entryValues != null) {
			for (int i = entryValues.length - 1; i >= 0; i--) {
				if (entryValues[i].equals(value)) {
					return i;
				}
			}
		}
		return -1;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		entries = getResources().getStringArray(R.array.listArray);
		entryValues = getResources().getStringArray(R.array.listValues);
		selectedValue = MyApplication.prefs.getString("lang", "");


	}
}
