/*
 * Stand-in for the card gateway (SmartPayments form posts at secure.redfinnet.com and
 * gateway.itstgate.com): a plain stand-in for billing; it moves no money. Served by StandIns over
 * https on 127.0.0.1:443; paths are matched without case.
 *   POST .../transact.asmx/{Operation}   (ProcessCreditCard, ProcessDebitCard, ProcessEBTCard,
 *        ProcessGiftCard, ProcessCheck, ProcessSignature, GetInfo) with SmartPayments' form fields.
 *        Payments answer unpaid (Result 12, RespMSG "Declined") unless a test called
 *        setApprove(true); then Result 0, RespMSG "Approved", a PNRef and an AuthCode. A payment
 *        whose InvNum and Amount equal an earlier payment's answers Result 110, RespMSG
 *        "Duplicate Transaction", whatever the approve setting. ProcessSignature answers Result 0
 *        when its PNRef names a transaction received, else Result 19 "Original Transaction Not
 *        Found"; GetInfo answers Result 0.
 *   POST .../trxdetail.asmx/{GetCardTrx, GetCardTrxSummary, GetCheckTrx, GetOpenBatchSummary}:
 *        a report of the transactions received (date filters ignored: all are today's), as XML
 *        escaped inside a <string> element, which TrxDetail unescapes (&lt; and &gt;).
 */
package com.tallemex.nextaxi.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public final class GatewayStandIn {
	/** Added to each recorded request: the operation named by the path, e.g. "ProcessCreditCard". */
	public static final String OPERATION = "Operation";
	public static final int RESULT_DECLINED = 12, RESULT_DUPLICATE = 110, RESULT_NOT_FOUND = 19;

	private static final List<Map<String, String>> received = new ArrayList<>();
	/** Answered transactions (operation fields plus PNRef, Result, RespMSG, AuthCode, Date). */
	private static final List<Map<String, String>> transactions = new ArrayList<>();
	private static boolean approve;
	private static int nextPNRef = 1001;

	private GatewayStandIn() {
	}

	// ---- test hooks ----

	/** true: payments are approved; false (the default): they answer unpaid. */
	public static synchronized void setApprove(boolean yes) {
		approve = yes;
	}

	/** The form fields of every request received, in order, each with OPERATION added. */
	public static synchronized List<Map<String, String>> requests() {
		List<Map<String, String>> copy = new ArrayList<>();
		for (Map<String, String> m : received)
			copy.add(new LinkedHashMap<>(m));
		return copy;
	}

	/** Forgets all requests and transactions; unpaid again. */
	public static synchronized void reset() {
		received.clear();
		transactions.clear();
		approve = false;
		nextPNRef = 1001;
	}

	// ---- server ----

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String op = path.substring(path.lastIndexOf('/') + 1);
		String lower = path.toLowerCase(Locale.ROOT);
		Map<String, String> fields = StandIns.form(StandIns.body(ex));
		fields.put(OPERATION, op);
		String reply;
		synchronized (GatewayStandIn.class) {
			received.add(fields);
			reply = lower.contains("/trxdetail.asmx/") ? report(op) : transact(op, fields);
		}
		if (reply == null)
			StandIns.send(ex, 500, "text/plain", "no such operation: " + op + "\n");
		else
			StandIns.send(ex, 200, "text/xml", reply);
	}

	private static String transact(String op, Map<String, String> f) {
		String o = op.toLowerCase(Locale.ROOT);
		int result;
		String msg;
		boolean payment = o.equals("processcreditcard") || o.equals("processdebitcard")
				|| o.equals("processebtcard") || o.equals("processgiftcard") || o.equals("processcheck");
		// Card number, expiry and the merchant's UserName and Password are recorded but never
		// checked, so any values get the answers below, unlike the SmartPayments gateway, which
		// checks them.
		if (payment) {
			if (isDuplicate(f)) {
				result = RESULT_DUPLICATE;
				msg = "Duplicate Transaction";
			} else if (approve) {
				result = 0;
				msg = "Approved";
			} else {
				result = RESULT_DECLINED;
				msg = "Declined";
			}
		} else if (o.equals("processsignature")) {
			boolean known = false;
			for (Map<String, String> t : transactions)
				known |= t.get("PNRef").equals(f.getOrDefault("PNRef", ""));
			result = known ? 0 : RESULT_NOT_FOUND;
			msg = known ? "Approved" : "Original Transaction Not Found";
		} else if (o.equals("getinfo")) {
			result = 0;
			msg = "Approved";
		} else {
			return null;
		}

		String pnRef = payment ? String.valueOf(nextPNRef++) : f.getOrDefault("PNRef", "");
		String authCode = payment && result == 0 ? String.format(Locale.US, "A%05d", Integer.parseInt(pnRef)) : "";
		if (payment) {
			Map<String, String> t = new LinkedHashMap<>(f);
			t.put("PNRef", pnRef);
			t.put("Result", String.valueOf(result));
			t.put("RespMSG", msg);
			t.put("AuthCode", authCode);
			t.put("Date", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date()));
			transactions.add(t);
		}
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<Response xmlns=\"http://TPISoft.com/SmartPayments/\">\n"
				+ "  <Result>" + result + "</Result>\n"
				+ "  <RespMSG>" + StandIns.esc(msg) + "</RespMSG>\n"
				+ "  <Message>" + (result == 0 ? "APPROVAL" : StandIns.esc(msg.toUpperCase(Locale.ROOT))) + "</Message>\n"
				+ (authCode.isEmpty() ? "" : "  <AuthCode>" + authCode + "</AuthCode>\n")
				+ (pnRef.isEmpty() ? "" : "  <PNRef>" + StandIns.esc(pnRef) + "</PNRef>\n")
				+ "  <InvNum>" + StandIns.esc(f.getOrDefault("InvNum", "")) + "</InvNum>\n"
				+ "  <ExtData>stand-in</ExtData>\n"
				+ "</Response>\n";
	}

	/** An earlier payment had the same non-empty InvNum and the same Amount. */
	private static boolean isDuplicate(Map<String, String> f) {
		String inv = f.getOrDefault("InvNum", ""), amount = f.getOrDefault("Amount", "");
		if (inv.isEmpty())
			return false;
		for (Map<String, String> t : transactions)
			if (inv.equals(t.get("InvNum")) && amount.equals(t.get("Amount")))
				return true;
		return false;
	}

	private static String report(String op) {
		String o = op.toLowerCase(Locale.ROOT);
		StringBuilder inner = new StringBuilder();
		if (o.equals("getcardtrx") || o.equals("getchecktrx")) {
			boolean checks = o.equals("getchecktrx");
			inner.append("<TrxDetail>");
			for (Map<String, String> t : transactions) {
				if (checks != t.get(OPERATION).equalsIgnoreCase("ProcessCheck"))
					continue;
				inner.append("<Trx>");
				for (String k : new String[] {"PNRef", OPERATION, "TransType", "InvNum", "Amount",
						checks ? "NameOnCheck" : "NameOnCard", "Result", "RespMSG", "AuthCode", "Date"})
					element(inner, k, t.getOrDefault(k, ""));
				element(inner, checks ? "AccountNum" : "CardNum", masked(t.getOrDefault(checks ? "AccountNum" : "CardNum", "")));
				inner.append("</Trx>");
			}
			inner.append("</TrxDetail>");
		} else if (o.equals("getcardtrxsummary") || o.equals("getopenbatchsummary")) {
			boolean cardsOnly = o.equals("getcardtrxsummary");
			Map<String, BigDecimal> totals = new TreeMap<>();
			Map<String, Integer> counts = new TreeMap<>();
			for (Map<String, String> t : transactions) {
				if (!"0".equals(t.get("Result")) || (cardsOnly && t.get(OPERATION).equalsIgnoreCase("ProcessCheck")))
					continue;
				String type = t.getOrDefault("TransType", "");
				counts.merge(type, 1, Integer::sum);
				totals.merge(type, amount(t.get("Amount")), BigDecimal::add);
			}
			inner.append("<Summary>");
			for (String type : counts.keySet()) {
				inner.append("<Trx>");
				element(inner, "TransType", type);
				element(inner, "Count", String.valueOf(counts.get(type)));
				element(inner, "Amount", totals.get(type).setScale(2, java.math.RoundingMode.HALF_EVEN).toPlainString());
				inner.append("</Trx>");
			}
			inner.append("</Summary>");
		} else {
			return null;
		}
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<string xmlns=\"http://TPISoft.com/SmartPayments/\">" + StandIns.esc(inner.toString())
				+ "</string>\n";
	}

	private static void element(StringBuilder sb, String name, String value) {
		sb.append('<').append(name).append('>').append(StandIns.esc(value)).append("</").append(name).append('>');
	}

	private static String masked(String number) {
		return number.length() <= 4 ? number : "XXXX" + number.substring(number.length() - 4);
	}

	private static BigDecimal amount(String s) {
		try {
			return new BigDecimal(s.trim());
		} catch (RuntimeException e) {
			return BigDecimal.ZERO;
		}
	}
}
