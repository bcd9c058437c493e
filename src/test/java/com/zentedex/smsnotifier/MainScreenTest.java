/*
 * Builds the launcher activity directly, without a Phone, and checks the free build's main screen:
 * the version title, an ad view as the first child of the middle layout and a visible premium
 * button. It then checks that the preferences, market and premium buttons each start an activity
 * with the expected component or data URI.
 */
package com.zentedex.smsnotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.admob.android.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void freeMainScreenShowsVersionAdAndOpensItsTargets() {
		SMSNotifier main = Robolectric.buildActivity(SMSNotifier.class).setup().get();

		assertEquals("SMS Notifier v1.0", ((TextView) main.findViewById(R.id.aboutAppName)).getText().toString());
		LinearLayout banner = (LinearLayout) main.findViewById(R.id.main_middle);
		assertTrue(banner.getChildAt(0) instanceof AdView);
		assertEquals(View.VISIBLE, main.findViewById(R.id.premium_button).getVisibility());

		main.findViewById(R.id.preferences_button).performClick();
		// getNextStartedActivity removes the intent it returns, so each later click is checked
		// against its own intent.
		assertEquals(Preferences.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.market_button).performClick();
		Intent market = shadowOf(main).getNextStartedActivity();
		assertEquals("market://search?q=pub:ExamplePublisher", market.getDataString());
		main.findViewById(R.id.premium_button).performClick();
		assertEquals(SMSNotifier.PREMIUM_URL, shadowOf(main).getNextStartedActivity().getDataString());
	}
}
