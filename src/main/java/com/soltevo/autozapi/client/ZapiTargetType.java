/*
 * Kinds of endpoint, with lower-case names such as filer.
 */
package com.soltevo.autozapi.client;

import java.util.Locale;

public enum ZapiTargetType {
	FILER, CLUSTER;

	public String getName() {
		return name().toLowerCase(Locale.ROOT);
	}
}
