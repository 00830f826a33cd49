/*
 * A request pageable by tag, with R as its record type.
 */
package com.soltevo.common.zapi.annotation;

public interface GetIterAPIRequest<T extends GetIterAPIResponse, R> extends APIRequest<T> {

	void setTag(String tag);
}
