package com.tallemex.nextaxi.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tallemex.nextaxi.android.redfin.SmartPaymentsClient;
import com.tallemex.nextaxi.stubs.GatewayStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The gateway walk-through, run against the gateway stand-in; it prints what it printed. */
@RunWith(RobolectricTestRunner.class)
public class SmartPaymentsClientTest {

	@Test
	public void walkThroughPrintsEachStepsReply() {
		Screens.fresh();
		GatewayStandIn.setApprove(true);
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream console = System.out;
		System.setOut(new PrintStream(printed, true));
		// The report dates go out in the same form whatever the machine's locale.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			// The walk-through runs with a German default locale, so the date checks below show
			// whether its report dates ignore the machine's locale.
			SmartPaymentsClient.main(new String[0]);
		} finally {
			System.setOut(console);
			Locale.setDefault(locale);
		}
		String out = printed.toString();
		System.out.print(out);
		assertFalse(out, out.contains("Exception"));
		// Sale, PostAuth, Void and the check sale are approved; Auth repeats the Sale's invoice.
		assertEquals(out, 4, out.split("-------- APPROVED --------", -1).length - 1);
		assertTrue(out, out.contains("Duplicate Transaction"));
		assertTrue(out, out.contains("Get a summary card report for"));
		// Six transactions and two reports reached the gateway.
		assertEquals(8, GatewayStandIn.requests().size());
		// The last two recorded requests are the reports, at indexes 6 and 7; each must carry
		// today's date as US-style M/d/yy.
		String today = new SimpleDateFormat("M/d/yy", Locale.US).format(new Date());
		assertEquals(today, GatewayStandIn.requests().get(6).get("BeginDt"));
		assertEquals(today, GatewayStandIn.requests().get(7).get("EndDt"));
	}
}
