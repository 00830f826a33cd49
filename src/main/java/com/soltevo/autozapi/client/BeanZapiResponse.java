/*
 * Wraps a finished raw response so its results element can be read as a typed bean, unmarshalled
 * on each call with the JAXB context that marshalled the request.
 */
package com.soltevo.autozapi.client;

import javax.xml.bind.*;

public class BeanZapiResponse<S, T> extends ZapiResponse {

	private final JAXBContext context;
	private final Class<T> responseClass;

	BeanZapiResponse(ZapiResponse response, JAXBContext context, Class<T> responseClass) {
		super(response.connection, response.results);
		this.context = context;
		this.responseClass = responseClass;
	}

	public T getApiResponse() {
		try {
			return context.createUnmarshaller().unmarshal(results, responseClass).getValue();
		} catch (JAXBException e) {
			throw new IllegalStateException(e);
		}
	}
}
