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
		try {
			SmartPaymentsClient.main(new String[0]);
		} finally {
			System.setOut(console);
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
	}
}
