/*
 * Turns a typed request bean into a deferred invocation: nothing is sent until invoke runs, when
 * the request is marshalled through JAXB, posted as raw XML, and the reply wrapped so it
 * unmarshals to the response class.
 */
package com.soltevo.autozapi.client;

import com.soltevo.common.zapi.annotation.*;

import java.lang.reflect.ParameterizedType;

import javax.xml.bind.*;
import javax.xml.bind.util.JAXBSource;

enum ZapiEncoding {
	XML;

	<S extends APIRequest<T>, T extends APIResponse<S>> ZapiInvocation<BeanZapiResponse<S, T>> createZapiInvocation(
			ZapiTarget target, S zapiRequest, EncodingContext encodingContext, ZapiInvocationSettings settings) {
		// Index 0 is T of APIRequest<T>, so a class implementing APIRequest<Volume> gives Volume;
		// that interface must be the first one the class names.
		Class<T> responseClass = (Class<T>) typeArgument(zapiRequest, 0);
		try {
			JAXBContext context = encodingContext.marshallerMetaData != null ? encodingContext.marshallerMetaData
					: JAXBContext.newInstance(zapiRequest.getClass(), responseClass);
			JAXBSource source = new JAXBSource(context, zapiRequest);
			return () -> new BeanZapiResponse<S, T>(
					new RawXmlZapiInvocation(target, settings, source).invoke(), context, responseClass);
		} catch (JAXBException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** A type argument of the first interface that the request's class names. */
	static Class<?> typeArgument(Object request, int index) {
		return (Class<?>) ((ParameterizedType) request.getClass().getGenericInterfaces()[0]).getActualTypeArguments()[index];
	}
}
