/*
 * A request that opens server-side iteration, with R as its record type.
 */
package com.soltevo.common.zapi.annotation;

public interface IterStartAPIRequest<T extends IterStartAPIResponse, R> extends APIRequest<T> {
}
