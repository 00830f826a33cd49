/*
 * A prepared call that is sent each time invoke runs, returning its response.
 */
package com.soltevo.autozapi.client;

interface ZapiInvocation<R extends ZapiResponse> {

	R invoke();
}
