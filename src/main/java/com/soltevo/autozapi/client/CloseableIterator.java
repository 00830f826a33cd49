/*
 * An iterator that is also closeable, with close narrowed so it throws no checked IOException.
 */
package com.soltevo.autozapi.client;

import java.io.Closeable;
import java.util.Iterator;

public interface CloseableIterator<E> extends Iterator<E>, Closeable {

	@Override
	void close();
}
