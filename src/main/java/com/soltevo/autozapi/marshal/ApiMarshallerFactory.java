/*
 * Builds one JAXB context from the given API classes up front, so it can be reused across calls
 * instead of built per call.
 */
package com.soltevo.autozapi.marshal;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

public class ApiMarshallerFactory {

	private final JAXBContext marshallerMetaData;

	public ApiMarshallerFactory(Class<?>... apiClasses) throws JAXBException {
		marshallerMetaData = JAXBContext.newInstance(apiClasses);
	}

	public JAXBContext getMarshallerMetaData() {
		return marshallerMetaData;
	}
}
