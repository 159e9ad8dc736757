/*
 * Builds the support screen: one text view filled with contact details assembled from string
 * resources, pushed down from the top by a share of the usable screen height. It also marks the
 * sixth navigation-drawer item as checked.
 */
package com.PrivoBex.SoundBooster;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.insideperformance.insideperformance.insideperformance.R;

public class SupportFragment extends Fragment {

	View view;
	TextView supportText;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.support_layout, container, false);
		App.setupTitleBar(view, true);

		applyTopMargin();
		fillContactText();

		NavigationView navView = (NavigationView) getActivity().findViewById(
				R.id.nav_view);
		// Index 5 is the sixth item of the navigation menu.
		navView.getMenu().getItem(5).setChecked(true);

		return view;
	}

	/**
	 * Returns the id of a string resource looked up by name, or 0 when no string has that name.
	 */
	private int getStringId(String name) {
		Resources resources = App.getAppContext().getResources();
		return resources.getIdentifier(name, "string", App
				.getAppContext().getPackageName());
	}

	private String getAppString(int resId) {
		return App.getAppContext().getResources().getString(resId);
	}

	/**
	 * The top margin is 10% plus 9% of the usable height; a height of 1000 gives 100 + 90 = 190.
	 * The params object is changed in place before the view is attached, so the new margin is used
	 * at the first layout.
	 */
	private void applyTopMargin() {
		int usableHeight = App.getUsableHeight();
		supportText = (TextView) view.findViewById(R.id.supportTextView);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) supportText
				.getLayoutParams();
		params.topMargin = (int) (usableHeight * 0.1 + usableHeight * 0.09f);
	}

	/**
	 * The working-day resources hold the names of other string resources, so each day is resolved
	 * in two steps: name to id, then id to text.
	 */
	private void fillContactText() {
		int startDay = getStringId(getAppString(R.string.contact_workingDaysBegin));
		int endDay = getStringId(getAppString(R.string.contact_workingDaysEnd));
		String contactText = getAppString(R.string.openingHours)
				+ "\n"
				+ getAppString(startDay)
				+ " - "
				+ getAppString(endDay)
				+ " "
				+ getAppString(R.string.contact_workingHours)
				+ "\n\n"
				+ getAppString(R.string.contactByPhoneTitle)
				+ "\n"
				+ getAppString(R.string.contact_phoneNumber)
				+ "\n\n"
				+ getAppString(R.string.email_title)
				+ "\n"
				+ getAppString(R.string.contact_email)
				+ "\n\n"
				+ getAppString(R.string.website_title)
				+ "\n"
				+ getAppString(R.string.contact_website)
				+ "\n\n"
				+ getAppString(R.string.contact_addressTitle)
				+ "\n"
				+ getAppString(R.string.contact_address);

		// When the app name equals one particular brand string, the full text is replaced by a
		// shorter one that lists only the address, email and website.
		if (getAppString(R.string.app_name).equals("ACMEBRAND")) {
			contactText = getAppString(R.string.contact_address) + "\n\n\n\n"
					+ getAppString(R.string.email_title) + "\n"
					+ getAppString(R.string.contact_email) + "\n\n\n\n"
					+ getAppString(R.string.website_title) + "\n"
					+ getAppString(R.string.contact_website) + "\n\n";
		}
		// Whichever text was chosen is shown in the support view.
		supportText.setText(contactText);
	}

}
