/*
 * Shows the language rows and marks the row of the device's current locale by making its flag
 * visible. When another row is tapped, it stores that language code under the "language"
 * preference and restarts the activity.
 */
package com.PrivoBex.SoundBooster;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.insideperformance.insideperformance.insideperformance.R;

import java.util.Locale;

public class LanguageFragment extends Fragment implements View.OnClickListener {

	View rootView;
	ImageView currentFlag;
	/**
	 * Stays 0 until selectCurrentLanguage resolves the row id, so before that no row counts as
	 * current.
	 */
	int currentRowId = 0;
	
	public void selectCurrentLanguage() {
		// Hides the previously marked flag before marking the current one.
		if(currentFlag != null) currentFlag.setVisibility(ImageView.INVISIBLE);
		String currentLanguage = Locale.getDefault().getLanguage();
		// View ids are looked up by name, so for a locale language of "de" the flag must have the
		// id "de" and its row the id "deRow".
		int flagID = rootView.getResources().getIdentifier(currentLanguage, "id", getActivity().getPackageName());
		currentRowId = rootView.getResources().getIdentifier(currentLanguage + "Row", "id", getActivity().getPackageName());
		currentFlag = (ImageView) rootView.findViewById(flagID);
		currentFlag.setVisibility(ImageView.VISIBLE);
	}
	
	public void bindRowListeners() {
		rootView.findViewById(R.id.enRow).setOnClickListener(this);
		rootView.findViewById(R.id.deRow).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// only acts when the tapped language is not the currently active one
		if(v.getId() != currentRowId) {
			switch (v.getId()) {
			case R.id.enRow: PrefsStore.setStringPref("en", "language"); break;
			case R.id.deRow: PrefsStore.setStringPref("de", "language"); break;
			
			}
			App.restartActivity();
		}
		
		
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.language, container, false);
		
		App.setupTitleBar(rootView, false);
		
		selectCurrentLanguage();
		bindRowListeners();
		
		return rootView;
	}


	

}
