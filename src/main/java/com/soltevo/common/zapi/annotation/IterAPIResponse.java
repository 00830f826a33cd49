/*
 * A tag-paged response subtype that adds no members.
 */
package com.soltevo.common.zapi.annotation;

public interface IterAPIResponse<S> extends GetIterAPIResponse<S> {
}
