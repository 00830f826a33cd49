/*
 * Reads status and error fields from a reply's results element, and disconnects the HTTP
 * connection on close.
 */
package com.soltevo.autozapi.client;

import java.io.Closeable;
import java.net.HttpURLConnection;

import org.w3c.dom.Element;

public class ZapiResponse implements Closeable {

	public enum Status {
		PASSED, FAILED
	}

	final HttpURLConnection connection;
	final Element results;

	ZapiResponse(HttpURLConnection connection, Element results) {
		this.connection = connection;
		this.results = results;
	}

	public Status getStatus() {
		// Any status other than exactly passed, including a missing attribute, counts as FAILED.
		return results.getAttribute("status").equals("passed") ? Status.PASSED : Status.FAILED;
	}

	public int getErrorCode() {
		// A missing errno gives 0; a non-numeric one throws NumberFormatException.
		return results.hasAttribute("errno") ? Integer.parseInt(results.getAttribute("errno")) : 0;
	}

	public String getErrorReason() {
		return results.getAttribute("reason");
	}

	@Override
	public void close() {
		connection.disconnect();
	}

	public static void closeQuietly(ZapiResponse response) {
		if (response != null) {
			response.close();
		}
	}
}
