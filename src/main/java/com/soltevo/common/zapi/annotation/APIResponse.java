/*
 * Marker for a response bean; S is the request type that produces it.
 */
package com.soltevo.common.zapi.annotation;

public interface APIResponse<S> {
}
