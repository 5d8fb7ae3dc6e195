package com.velnobex.jdbc.jdbc;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The stream returned by {@link HGClob#setAsciiStream(long)}: the ASCII bytes written
 * to it go into the clob as characters, through an {@link HGClobWriter}.
 */
public class HGClobOutputStream extends OutputStream {

	private final HGClobWriter writer;

	public HGClobOutputStream(HGClob clob, long pos) {
		this.writer = new HGClobWriter(clob, pos);
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] {(byte)b}, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		writer.write(new String(b, off, len, StandardCharsets.US_ASCII));
	}
}
