package com.velnobex.jdbc.jdbc;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;

/**
 * The writer returned by {@link HGClob#setCharacterStream(long)}: the characters written
 * to it overwrite the clob from the position on, and extend it past its end.
 */
public class HGClobWriter extends Writer {

	private final HGClob clob;
	
	/**
	 * The position in the clob of the next character to write, counted from 1.
	 */
	private long pos;

	public HGClobWriter(HGClob clob, long pos) {
		this.clob = clob;
		this.pos = pos;
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		try {
			pos += clob.setString(pos, new String(cbuf, off, len));
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}
}
