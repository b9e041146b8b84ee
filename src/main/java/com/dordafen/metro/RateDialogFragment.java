/*
 * Builds a two-button alert that asks the user to rate the app; the positive button opens the
 * app's store listing by its package name.
 */
package com.dordafen.metro;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.dordafen.metro.hamburg.R;

// Asks to rate the app; "Rate" opens its store page.
public class RateDialogFragment extends DialogFragment {

    public static void showDialog(Context context, FragmentManager fragmentManager) {
        new RateDialogFragment().show(fragmentManager, "rate");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The negative button gets no listener, and AlertDialog dismisses the dialog after any
        // button click, so "later" only closes it.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_text)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Tries the store app's market: link first; if no activity handles
                            // that scheme, startActivity throws ActivityNotFoundException and the
                            // web page of the same listing is opened instead.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
                        }
                    }
                })
                .setNegativeButton(R.string.rate_later, null)
                .create();
    }
}
