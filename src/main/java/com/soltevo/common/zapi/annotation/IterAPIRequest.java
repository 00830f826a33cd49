/*
 * A tag-paged request whose responses are IterAPIResponse pages.
 */
package com.soltevo.common.zapi.annotation;

public interface IterAPIRequest<T extends IterAPIResponse, R> extends GetIterAPIRequest<T, R> {
}
