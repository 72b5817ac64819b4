/*
 * Checks the tag reader used on card payment replies: a whole tag name must match, and a
 * self-closed or absent tag gives the empty string.
 */
package com.tallemex.nextaxi.android;

import static org.junit.Assert.assertEquals;

import com.tallemex.nextaxi.android.redfin.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rule the card payment's replies are read by. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void gatewayTagsMatchWholeNames() {
		// Result is also the tail of GetAVSResult, which comes first, so only a whole-name match
		// yields 0.
		String reply = "<Response><GetAVSResult>Y</GetAVSResult><Result>0</Result><RespMSG/></Response>";
		assertEquals("0", Util.retriveFromXMLTag(reply, "Result"));
		assertEquals("", Util.retriveFromXMLTag(reply, "RespMSG"));
		assertEquals("", Util.retriveFromXMLTag(reply, "PNRef"));
	}
}
