/*
 * A response that exposes the reply's results element as a DOM element for direct reading.
 */
package com.soltevo.autozapi.client;

import java.net.HttpURLConnection;

import org.w3c.dom.Element;

public class RawXmlZapiResponse extends ZapiResponse {

	RawXmlZapiResponse(HttpURLConnection connection, Element results) {
		super(connection, results);
	}

	public Element getResults() {
		return results;
	}
}
