/*
 * Performs one XML-over-HTTP call. It opens a connection to the target URL, wraps the caller's API
 * body in a root element carrying a version attribute and optional vfiler, application-name and
 * intent attributes, posts it, and parses the reply into a DOM. The first results element goes
 * into a RawXmlZapiResponse, which keeps the connection so the caller can disconnect it later. An
 * optional shared semaphore bounds how many calls run at once, and its permit is held from before
 * the connection opens until the reply is parsed or the call fails.
 */
package com.soltevo.autozapi.client;

import java.io.*;
import java.net.HttpURLConnection;
import java.util.concurrent.Semaphore;

import javax.xml.parsers.*;
import javax.xml.stream.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.*;
import javax.xml.transform.stax.StAXSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.*;
import org.xml.sax.SAXException;

class RawXmlZapiInvocation implements ZapiInvocation<RawXmlZapiResponse> {

	private final ZapiTarget target;
	private final ZapiInvocationSettings settings;
	private final Source api;

	RawXmlZapiInvocation(ZapiTarget target, ZapiInvocationSettings settings, Source api) {
		this.target = target;
		this.settings = settings;
		this.api = api;
	}

	RawXmlZapiInvocation(ZapiTarget target, ZapiInvocationSettings settings, XMLEventReader xmlEventReader) {
		// An event reader is adapted to a StAXSource; a reader that is not at a document or
		// element start fails here as an illegal argument.
		this(target, settings, source(xmlEventReader));
	}

	private static Source source(XMLEventReader xmlEventReader) {
		try {
			return new StAXSource(xmlEventReader);
		} catch (XMLStreamException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public RawXmlZapiResponse invoke() {
		Semaphore semaphore = settings.throttlingSemaphore;
		if (semaphore != null) {
			semaphore.acquireUninterruptibly();
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) target.getUrl().openConnection();
			// Null timeouts map to zero, which HttpURLConnection treats as waiting without limit.
			connection.setConnectTimeout(settings.connectTimeout != null ? settings.connectTimeout : 0);
			connection.setReadTimeout(settings.readTimeout != null ? settings.readTimeout : 0);
			connection.setRequestProperty("Content-Type", "text/xml");
			if (settings.requestProperties != null) {
				settings.requestProperties.forEach(connection::setRequestProperty);
			}
			connection.setDoOutput(true);

			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document request = builder.newDocument();
			Element netapp = (Element) request.appendChild(request.createElement("netapp"));
			String[] attributes = {"version", "1.0", "vfiler", settings.vTunnel,
				"nmsdk_app", settings.applicationName, "intent", settings.intent};
			// The array holds name/value pairs; a pair with a null value is left off, so only
			// version is always present.
			for (int i = 0; i < attributes.length; i += 2) {
				if (attributes[i + 1] != null) {
					netapp.setAttribute(attributes[i], attributes[i + 1]);
				}
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// The API body is copied under the root element first, then the whole document is
			// serialized onto the request stream.
			transformer.transform(api, new DOMResult(netapp));
			transformer.transform(new DOMSource(request), new StreamResult(connection.getOutputStream()));
			return new RawXmlZapiResponse(connection,
					(Element) builder.parse(connection.getInputStream()).getElementsByTagName("results").item(0));
		} catch (IOException | ParserConfigurationException | SAXException | TransformerException e) {
			throw new IllegalStateException("The call to " + target.getUrl() + " failed", e);
		} finally {
			// Released in finally so a failed call still returns its permit.
			if (semaphore != null) {
				semaphore.release();
			}
		}
	}
}
