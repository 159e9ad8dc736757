/*
 * Opens the sixth drawer item and looks in the support text for the weekday range joined by " - ",
 * the phone number and the email.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertTrue;

import com.insideperformance.insideperformance.insideperformance.R;

import org.junit.Test;

/** The support screen shows the contact text built from the string resources. */
public class SupportTest extends AppTestBase {
    @Test
    public void supportShowsOpeningDaysPhoneAndEmail() {
        start();
        openDrawerItem(5);
        String shown = text(R.id.supportTextView);
        // The shown text is passed as the failure message, so a mismatch prints what the screen
        // actually contains.
        assertTrue(shown, shown.contains(string(R.string.monday) + " - " + string(R.string.friday)));
        assertTrue(shown.contains(string(R.string.contact_phoneNumber)));
        assertTrue(shown.contains(string(R.string.contact_email)));
    }
}
