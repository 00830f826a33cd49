/*
 * Names where calls go: the endpoint URL and whether it is a filer or a cluster; every target uses
 * XML encoding.
 */
package com.soltevo.autozapi.client;

import java.net.URL;

public class ZapiTarget {

	private final URL url;
	private final ZapiTargetType type;

	public ZapiTarget(URL url, ZapiTargetType type) {
		this.url = url;
		this.type = type;
	}

	public URL getUrl() {
		return url;
	}

	public ZapiTargetType getType() {
		return type;
	}

	public String getHost() {
		return url.getHost();
	}

	ZapiEncoding getEncoding() {
		return ZapiEncoding.XML;
	}
}
