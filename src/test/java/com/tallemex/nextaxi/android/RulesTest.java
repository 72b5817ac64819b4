package com.tallemex.nextaxi.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallemex.nextaxi.R;
import com.tallemex.nextaxi.android.encryption.Encryption;
import com.tallemex.nextaxi.android.redfin.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the home screen's jobs rest on, in the classes the first commit lacked. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void storedAddressReadsBackToTheSameText() {
		NexTaxiFragment page = new NexTaxiFragment();
		for (String stored : new String[] { "City Hall|121 N LaSalle St#4|Chicago|IL|60602",
				" |233 S Wacker Dr|Chicago|IL|60606", "Home|1 Main St|Evanston|IL| " }) {
			UsAddress address = page.stringToAddress(stored);
			assertEquals(stored, address.formatToSave(address));
		}
		UsAddress noLandmark = new UsAddress("", "233 S Wacker Dr", "", "Chicago", "IL", "60606");
		assertEquals("233 S Wacker Dr", page.stringToAddress(noLandmark.formatToSave(noLandmark)).getStreet());
		assertEquals("4", page.stringToAddress("City Hall|121 N LaSalle St#4|Chicago|IL|60602").getUnit());
	}

	@Test
	public void stateNamesBecomeTwoLetterCodes() {
		NexTaxiFragment page = new NexTaxiFragment();
		assertEquals("IL", page.getStateCode("Illinois"));
		assertEquals("NY", page.getStateCode("New York"));
		assertEquals("DC", page.getStateCode("District of Columbia"));
		assertEquals("IL", page.getStateCode("IL"));
	}

	@Test
	public void cardTextDecryptsOnlyWithItsPin() throws Exception {
		String stored = Encryption.encrypt("1234", "4111111111111111");
		assertEquals(stored, Encryption.encrypt("1234", "4111111111111111"));
		assertFalse(stored.contains(",") || stored.contains("|") || stored.contains("4111111111111111"));
		assertEquals("4111111111111111", Encryption.decrypt("1234", stored));
		String wrong;
		try {
			wrong = Encryption.decrypt("4321", stored);
		} catch (Exception e) {
			wrong = null;
		}
		assertNotEquals("4111111111111111", wrong);
	}

	@Test
	public void gatewayTagsMatchWholeNames() {
		String reply = "<Response><GetAVSResult>Y</GetAVSResult><Result>0</Result><RespMSG/></Response>";
		assertEquals("0", Util.retriveFromXMLTag(reply, "Result"));
		assertEquals("", Util.retriveFromXMLTag(reply, "RespMSG"));
		assertEquals("", Util.retriveFromXMLTag(reply, "PNRef"));
	}

	@Test
	public void indicatorFollowsThePagerBothWays() {
		Screens.locate(41.8781, -87.6298);
		FullRequestActivity request = Screens.start(FullRequestActivity.class);
		ViewPager pager = (ViewPager) request.findViewById(R.id.pager);
		ViewPagerIndicator indicator = (ViewPagerIndicator) request.findViewById(R.id.indicator);
		indicator.getChildAt(2).performClick(); // the next arrow
		Screens.idle();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(1, indicator.getCurrentPosition());
		pager.setCurrentItem(3);
		Screens.idle();
		assertEquals(3, indicator.getCurrentPosition());
		String title = ((TextView) ((ViewGroup) indicator).getChildAt(1)).getText().toString();
		assertEquals(((ViewPagerIndicator.PageInfoProvider) pager.getAdapter()).getTitle(3), title);
		indicator.getChildAt(0).performClick(); // the previous arrow
		Screens.idle();
		assertEquals(2, pager.getCurrentItem());
		assertTrue(indicator.getCurrentPosition() == 2);
	}
}
