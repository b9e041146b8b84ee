/*
 * Fills a station info window: onCreateView inflates the layout, then onViewCreated finds the
 * title, subtitle and km text views and adds two plain buttons, From and To, to the buttons row.
 * Callers set text through setSubtitle and setTitle, which hide rows whose text is empty, and show
 * or hide the whole button row with showButtons and hideButtons. The public view fields stay null
 * until onViewCreated has run, so every setter needs the view to exist first.
 */
package com.dordafen.metro;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dordafen.metro.hamburg.R;

public class InfoWindowFragment extends Fragment {
	/**
	 * Public so other classes can reach the views directly; all are assigned in onViewCreated.
	 */
	public TextView titleView, subtitleView, kmView;
	public Button fromButton, toButton;
	public LinearLayout buttonsLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.info_window, container, false);
		return rootView;
	}

	/**
	 * The cast truncates, so 36 dp at density 2.0 gives 72 px, and 1 dp at density 2.75 gives 2
	 * px.
	 */
	private static int dpToPx(Context context, int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}	

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		buttonsLayout = (LinearLayout)view.findViewById(R.id.buttons);
		titleView = (TextView)view.findViewById(R.id.title);
		subtitleView = (TextView)view.findViewById(R.id.subtitle);
		kmView = (TextView)view.findViewById(R.id.km);
		
		fromButton = new Button(view.getContext());
		fromButton.setText("From");
		// Clearing the transformation method drops the button's default all-caps text
		// transformation, so the label shows as written.
		fromButton.setTransformationMethod(null);
		fromButton.setTypeface(null, Typeface.NORMAL);
		fromButton.setPadding(0, 0, 0, 0);
		fromButton.setBackgroundResource(R.drawable.button_semi_bg);
		fromButton.setTextColor(Color.parseColor("#FFFFFF"));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(view.getContext(), 36));
		// The 1 dp right margin here and the 1 dp left margin on To leave a 2 dp gap between the
		// two buttons.
		params.setMargins(0, 0, dpToPx(view.getContext(), 1), 0);
		buttonsLayout.addView(fromButton, params);

		toButton = new Button(view.getContext());
		toButton.setText("To");
		toButton.setTransformationMethod(null);
		toButton.setTypeface(null, Typeface.NORMAL);
		toButton.setPadding(0, 0, 0, 0);
		toButton.setBackgroundResource(R.drawable.button_semi_bg);
		toButton.setTextColor(Color.parseColor("#FFFFFF"));
		// A fresh params object is needed because the first one now belongs to fromButton.
		params = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(view.getContext(), 36));
		params.setMargins(dpToPx(view.getContext(), 1), 0, 0, 0);
		buttonsLayout.addView(toButton, params);
	}
	
	public void setSubtitle(String snippet) {
		subtitleView.setText(snippet);
		// setText(null) leaves empty text, so a null snippet also hides the row.
		if (subtitleView.getText() != null && subtitleView.getText().length() > 0) {
			subtitleView.setVisibility(View.VISIBLE);
		}
		else {
			subtitleView.setVisibility(View.GONE);
		}
	}

	public void setTitle(String title) {
		titleView.setText(title);
		// Visibility of the subtitle and km rows is worked out from whatever text they hold now;
		// km text is never set in this class, so its row follows text set elsewhere.
		if (subtitleView.getText() != null && subtitleView.getText().length() > 0) {
			subtitleView.setVisibility(View.VISIBLE);
		}
		else {
			subtitleView.setVisibility(View.GONE);
		}
		if (kmView.getText() != null && kmView.getText().length() > 0) {
			kmView.setVisibility(View.VISIBLE);
		}
		else {
			kmView.setVisibility(View.GONE);
		}
	}

	public void showButtons() {
		buttonsLayout.setVisibility(View.VISIBLE);
	}

	public void hideButtons() {
		buttonsLayout.setVisibility(View.GONE);
	}
}
