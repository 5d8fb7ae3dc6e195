package com.velnobex.jdbc.jdbc;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * The stream returned by {@link HGBlob#setBinaryStream(long)}: the bytes written
 * to it overwrite the blob from the position on, and extend it past its end.
 */
public class HGBlobOutputStream extends OutputStream {

	private final HGBlob blob;
	
	/**
	 * The position in the blob of the next byte to write, counted from 1.
	 */
	private long pos;

	public HGBlobOutputStream(HGBlob blob, long pos) {
		this.blob = blob;
		this.pos = pos;
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] {(byte)b}, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		try {
			pos += blob.setBytes(pos, b, off, len);
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}
}
