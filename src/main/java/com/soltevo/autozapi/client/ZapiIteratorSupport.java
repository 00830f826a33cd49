/*
 * Pages through list APIs in two styles: a start call returns a tag and record count, raw next
 * calls fetch records by that tag and an end call releases it; or a typed request is resent with
 * each reply's next tag until there is none. Both give lazy iterators, and the list forms drain
 * them.
 */
package com.soltevo.autozapi.client;

import com.google.common.collect.*;
import com.soltevo.autozapi.ApiExecutionException;
import com.soltevo.common.zapi.annotation.*;

import java.io.StringReader;
import java.util.*;

import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

class ZapiIteratorSupport {

	/** X-iter-start, then X-iter-next pages of the given size or of all records, X-iter-end on close. */
	<R> CloseableIterator<R> iterate(ZapiRunner runner, IterStartAPIRequest<?, R> request, Integer pageSize) {
		IterStartAPIResponse<?> start = run(runner, request);
		// Root name minus a trailing start, e.g. volume-list-info-iter-start gives
		// volume-list-info-iter-, to which next and end are appended.
		String api = request.getClass().getAnnotation(XmlRootElement.class).name().replaceAll("start$", "");
		// Index 1 is the record type R of IterStartAPIRequest<T, R>.
		Class<R> recordClass = (Class<R>) ZapiEncoding.typeArgument(request, 1);
		return new CloseableIterator<R>() {
			private Iterator<R> page = Collections.emptyIterator();
			// Records not yet received; -1 marks the end call as sent, so close sends it at most
			// once.
			private int remaining = start.getRecords();

			@Override
			public boolean hasNext() {
				// Loops past empty pages; without a page size the maximum is the whole remainder,
				// and with size 2 five records arrive as 2, 2 and 1.
				while (!page.hasNext() && remaining > 0) {
					List<R> records = page(runner.invoke(call(api + "next", start.getTag(),
							"<maximum>" + (pageSize != null ? pageSize : remaining) + "</maximum>")), recordClass);
					remaining -= records.size();
					page = records.iterator();
				}
				return page.hasNext();
			}

			@Override
			public R next() {
				// hasNext loads a page first, so next works without a prior hasNext call.
				hasNext();
				return page.next();
			}

			@Override
			public void close() {
				if (remaining >= 0) {
					remaining = -1; // ended
					runner.invoke(call(api + "end", start.getTag(), "")).close();
				}
			}
		};
	}

	/** The request again with each answer's next-tag until there is none. */
	<R> Iterator<R> iterate(ZapiRunner runner, GetIterAPIRequest<?, R> request) {
		// Clearing the tag starts at the first page even for a reused request.
		request.setTag(null);
		return Iterators.concat(new AbstractIterator<Iterator<R>>() {
			private boolean last;

			@Override
			protected Iterator<R> computeNext() {
				if (last) {
					return endOfData();
				}
				GetIterAPIResponse<?> response = run(runner, request);
				request.setTag(response.getNextTag());
				last = response.getNextTag() == null;
				return (Iterator<R>) response.getRecords().iterator();
			}
		});
	}

	<R> List<R> list(ZapiRunner runner, IterStartAPIRequest<?, R> request) {
		try (CloseableIterator<R> iterator = iterate(runner, request, null)) {
			return Lists.newArrayList(iterator);
		}
	}

	<R> List<R> list(ZapiRunner runner, GetIterAPIRequest<?, R> request) {
		return Lists.newArrayList(iterate(runner, request));
	}

	private static <T> T run(ZapiRunner runner, APIRequest request) {
		return (T) runner.run(request);
	}

	private static StreamSource call(String api, String tag, String content) {
		// E.g. <api><tag>t</tag><maximum>2</maximum></api>; the end call passes empty content.
		return new StreamSource(new StringReader("<" + api + "><tag>" + tag + "</tag>" + content + "</" + api + ">"));
	}

	private static <R> List<R> page(RawXmlZapiResponse response, Class<R> recordClass) {
		try (RawXmlZapiResponse results = response) {
			// A failed page reply throws, and the try closes its connection either way.
			if (results.getStatus() != ZapiResponse.Status.PASSED) {
				throw new ApiExecutionException(results.getErrorCode(), results.getErrorReason());
			}
			List<R> page = new ArrayList<R>();
			// Records are element children of each child of results, e.g. volume-info entries
			// inside a records wrapper.
			for (Node list = results.getResults().getFirstChild(); list != null; list = list.getNextSibling()) {
				for (Node record = list.getFirstChild(); record != null; record = record.getNextSibling()) {
					if (record instanceof Element) {
						page.add(JAXB.unmarshal(new DOMSource(record), recordClass));
					}
				}
			}
			return page;
		}
	}
}
