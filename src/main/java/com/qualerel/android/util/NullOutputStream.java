/*
 * An OutputStream that discards every byte written to it; writes and flushes succeed silently
 * until close() is called, after which each of them throws an IOException.
 */
package com.qualerel.android.util;

import java.io.IOException;
import java.io.OutputStream;

class NullOutputStream extends OutputStream
{
	private boolean closed = false;
	
    public NullOutputStream() {
    }
	/**
	 * Closing again is allowed and never throws.
	 */
	public void close() {
		this.closed = true;
	}
	public void flush() throws IOException {
		if (this.closed)
			_throwClosed();
	}
	private void _throwClosed() throws IOException {
		throw new IOException("This OutputStream has been closed");
	}
	public void write(byte[] b) throws IOException {
		if (this.closed)
			_throwClosed();
	}
	public void write(byte[] b, int off, int len) throws IOException {
		if (this.closed)
			_throwClosed();
	}
	public void write(int b) throws IOException {
		if (this.closed)
			_throwClosed();
	}
}
