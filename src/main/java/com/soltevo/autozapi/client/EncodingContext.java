package com.soltevo.autozapi.client;

import javax.xml.bind.JAXBContext;

/**
 * The marshalling metadata of the API beans; without it, each call's own classes are used.
 */
public class EncodingContext {

	final JAXBContext marshallerMetaData;

	public EncodingContext() {
		this(null);
	}

	public EncodingContext(JAXBContext marshallerMetaData) {
		this.marshallerMetaData = marshallerMetaData;
	}
}
