/*
 * A response page giving the tag for the next page, or null at the end.
 */
package com.soltevo.common.zapi.annotation;

import java.util.List;

public interface GetIterAPIResponse<S> extends APIResponse<S> {

	String getNextTag();

	List<?> getRecords();
}
