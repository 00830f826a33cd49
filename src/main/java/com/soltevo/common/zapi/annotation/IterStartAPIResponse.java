/*
 * A start reply giving the iteration tag and the total record count.
 */
package com.soltevo.common.zapi.annotation;

public interface IterStartAPIResponse<S> extends APIResponse<S> {

	String getTag();

	int getRecords();
}
