/*
 * Posts a form-encoded body over HttpURLConnection and reads single values from the XML reply text
 * by searching for tags, without a parser. sendHttpPost holds its connection for the whole call
 * and always disconnects in the finally block, whether the reply was read or an exception left
 * early. retriveFromXMLTag works on the returned string with index arithmetic only.
 */
package com.tallemex.nextaxi.android.redfin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Transport and reply reading shared by the gateway clients.
 */
public class Util {

	/**
	 * Posts an already form-encoded body to urlString and returns the reply body as text.
	 * timeout is in seconds and bounds both the connect and every read. A reply status of 400 or
	 * more, a refused connection or a timeout comes out as IOException.
	 *
	 * When verbose is set the url and the status are printed. The body is never
	 * printed, because it carries credentials and card data.
	 */
	public static String sendHttpPost(String urlString, String postData, int timeout, boolean verbose) throws IOException {
		// Encoded once up front so the exact byte count is known for the fixed-length mode set
		// below.
		byte[] body = postData.getBytes("UTF-8");

		URL url = new URL(urlString);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			// Seconds are turned into milliseconds; a timeout of 0 means no limit to
			// HttpURLConnection.
			connection.setConnectTimeout(timeout * 1000);
			connection.setReadTimeout(timeout * 1000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The body is streamed with this exact Content-Length instead of being buffered whole;
			// writing a different number of bytes makes the write or the close fail.
			connection.setFixedLengthStreamingMode(body.length);

			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();

			// Reading the status first gives the value printed below before getInputStream is
			// reached.
			int status = connection.getResponseCode();
			if (verbose)
				System.out.println("POST " + urlString + " -> " + status);

			// getInputStream throws for an error status, so only a good reply is read.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) != -1)
				reply.write(buffer, 0, n);
			in.close();

			// Decoded as UTF-8, whatever charset the reply declares.
			return reply.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Returns the text inside the first element named exactly tag, with the XML entities turned
	 * back into characters, or "" when there is no such element or it is written empty ({@code <tag/>}).
	 *
	 * The whole name must match: "Result" does not match GetAVSResult, and "Message" does not
	 * match Message1. The gateway's reply elements hold plain text, so the text ends at the first
	 * closing tag of that name.
	 */
	public static String retriveFromXMLTag(String xml, String tag) {
		String open = "<" + tag;
		int from = 0;
		while (true) {
			int start = xml.indexOf(open, from);
			if (start < 0)
				return "";
			int after = start + open.length();
			// A name at the very end of the text has no character after it, so it cannot open an
			// element.
			if (after >= xml.length())
				return "";
			char c = xml.charAt(after);
			// The name ends at '>', '/' or the space before an attribute; anything else is a
			// longer name that starts with tag.
			if (c == '>' || c == '/' || Character.isWhitespace(c)) {
				// The opening tag ends at the first '>' after the name, attributes included.
				int openEnd = xml.indexOf('>', after);
				if (openEnd < 0)
					return "";
				// Catches a self-closing tag, such as "<Result/>" or one with attributes that ends
				// in "/>".
				if (xml.charAt(openEnd - 1) == '/')
					return "";
				// For example "<Code>00</Code>" gives "00": the text runs from just after the
				// opening '>' to the first "</Code" after it.
				int end = xml.indexOf("</" + tag, openEnd + 1);
				if (end < 0)
					return "";
				return unescape(xml.substring(openEnd + 1, end));
			}
			// Resumes just past the rejected name. In "<Message1>a</Message1><Message>b</Message>"
			// the first element is skipped and "b" is found for Message.
			from = after;
		}
	}

	// "&amp;" is replaced last, so an escaped "&amp;lt;" comes back as the text "&lt;", not "<".
	private static String unescape(String text) {
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&");
	}
}
