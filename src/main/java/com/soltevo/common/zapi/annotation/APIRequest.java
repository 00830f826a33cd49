/*
 * Marker for a request bean; T is the response type it expects.
 */
package com.soltevo.common.zapi.annotation;

public interface APIRequest<T> {
}
