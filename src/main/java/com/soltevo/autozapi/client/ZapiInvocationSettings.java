/*
 * Holds per-call options where null means unset, and merges two sets so unset values fall back to
 * defaults. The no-argument form leaves every option unset.
 */
package com.soltevo.autozapi.client;

import java.util.Map;
import java.util.concurrent.Semaphore;

class ZapiInvocationSettings {

	/**
	 * Sent as the vfiler attribute of the request's root element when set.
	 */
	final String vTunnel;
	final Integer connectTimeout;
	final Integer readTimeout;
	final String applicationName;
	final String intent;
	final Semaphore throttlingSemaphore;
	final Map<String, String> requestProperties;

	ZapiInvocationSettings() {
		this(null, null, null, null, null, null, null);
	}

	ZapiInvocationSettings(String vTunnel, Integer connectTimeout, Integer readTimeout, String applicationName,
			String intent, Semaphore throttlingSemaphore, Map<String, String> requestProperties) {
		this.vTunnel = vTunnel;
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
		this.applicationName = applicationName;
		this.intent = intent;
		this.throttlingSemaphore = throttlingSemaphore;
		this.requestProperties = requestProperties;
	}

	/**
	 * Each field comes from this instance unless null, else from defaults, so a request-properties
	 * map is replaced whole, not merged: {X-Trace} over {X-A} gives just {X-Trace}.
	 */
	ZapiInvocationSettings withDefaults(ZapiInvocationSettings defaults) {
		return new ZapiInvocationSettings(or(vTunnel, defaults.vTunnel), or(connectTimeout, defaults.connectTimeout),
				or(readTimeout, defaults.readTimeout), or(applicationName, defaults.applicationName),
				or(intent, defaults.intent), or(throttlingSemaphore, defaults.throttlingSemaphore),
				or(requestProperties, defaults.requestProperties));
	}

	private static <V> V or(V value, V defaultValue) {
		return value != null ? value : defaultValue;
	}
}
