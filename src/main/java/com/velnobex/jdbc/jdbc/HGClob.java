package com.velnobex.jdbc.jdbc;

import com.velnobex.jdbc.util.GT;
import com.velnobex.jdbc.util.PSQLException;
import com.velnobex.jdbc.util.PSQLState;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements the CLOB interface of the JDBC specification.
 * 
 * @see java.sql.Clob
 */

public class HGClob implements Clob {
	// atrributes
	private String value;
	/**
	 * This stays -1 only when the value is null. In that case checkFreed() rejects every guarded
	 * call anyway.
	 */
	private long length = -1;
	private boolean isClosed = false;
	
	/**
	 * Unlike HGBlob, a null value is accepted here. Methods that call checkFreed() then throw.
	 */
	public HGClob(String paramValue) {
		if(paramValue != null)
			this.length = paramValue.length();
		this.value = paramValue;
	}

	// interface clob methods.
	@Override
	public synchronized long length() throws SQLException {
		checkFreed();
		
		return this.length;
	}

	/**
     * Returns a copy of the specified substring
     * in the <code>CLOB</code> value designated by this <code>Clob</code> object.
     * The substring begins at position <code>pos</code> and has up to
     * <code>length</code> consecutive characters.
     *
     * @param pos the first character of the substring to be extracted.
     *            The first character is at position 1.
     * @param length the number of consecutive characters to be copied
     * @return a <code>String</code> that is the specified substring in
     *         the <code>CLOB</code> value designated by this <code>Clob</code> object
     * @exception SQLException if there is an error accessing the
     * <code>CLOB</code> or if <code>pos</code> is less than 1
     */
	@Override
	public synchronized String getSubString(long pos, int length) throws SQLException {
		checkFreed();
		// Positions are 1-based, and only the lower bound is enforced. Positions past the end are
		// clipped below.
		if(pos < 1)
			throw new PSQLException(GT.tr("The position can not less than 1."),PSQLState.INVALID_PARAMETER_VALUE);
		if(length < 0)
			throw new PSQLException(GT.tr("The data's length is invalid.."), PSQLState.INVALID_PARAMETER_VALUE);
			
		// count from 1
		pos--;
		
		// Clipping both the start and the length makes out-of-range requests return a shorter or
		// empty string. For example, length 5, pos 4 and length 10 give 2 characters.
		if(pos > this.length)
			pos = this.length;
		if(length > this.length - pos)
			length = (int)(this.length - pos);
		return this.value.substring((int)pos, (int)pos + length);
	}

	/**
     * Retrieves the <code>CLOB</code> designated by this
     * <code>Clob</code> object as a stream.
     *
     * @return a <code>Reader</code> object containing the <code>CLOB</code> data
     * @exception SQLException if there is an error accessing the
     * <code>CLOB</code>
     * @see #setCharacterStream
     */
	@Override
	public synchronized Reader getCharacterStream() throws SQLException {
		checkFreed();
		if(this.value == null)
			return null;
		return new StringReader(this.value);
	}

	/**
     * Retrieves the <code>CLOB</code> designated by this
     * <code>Clob</code> object as an ascii stream.
     *
     * @return a <code>InputStream</code> object containing the <code>CLOB</code> data
     * @exception SQLException if there is an error accessing the
     * <code>CLOB</code>
     * @see #setAsciiStream
     */
	@Override
	public synchronized InputStream getAsciiStream() throws SQLException {
		checkFreed();
		ByteArrayInputStream returnInputStream = null;
		try {
			// "ASCII" is a standard charset name. Characters it cannot encode are replaced by
			// String.getBytes rather than causing an error.
			returnInputStream = new ByteArrayInputStream(this.value.getBytes("ASCII"));
		} catch (UnsupportedEncodingException ex) {
			// If the charset were missing, this logs the error and the method returns null.
			Logger.getLogger(HGClob.class.getName()).log(Level.SEVERE, null, ex);
		}
		return returnInputStream;
	}

	/**
     * Determines the character position at which the specified substring
     * <code>searchstr</code> appears in the <code>CLOB</code> object.  The search
     * begins at position <code>start</code>.
     *
     * @param searchstr the substring for which to search
     * @param start the position at which to begin searching; the first position
     * is 1
     * @return the position at which the substring appears, else -1; the
     * first position is 1
     * @exception SQLException if there is an error accessing the
     * <code>CLOB</code>
     */
	@Override
	public synchronized long position(String searchstr, long start) throws SQLException {
		checkFreed();
		// The start must be >= 1. A start past the end simply finds nothing.
		if(start < 1)
			throw new PSQLException(GT.tr("The position can not less than 1."), PSQLState.INVALID_PARAMETER_VALUE);
		long pos = -1;
		// A null search string gives "not found" rather than an exception.
		if(searchstr == null)
			return pos;
		
		// String.indexOf returns -1 when the start is past the end. An empty search string matches
		// at start when start - 1 <= length.
		int i = this.value.indexOf(searchstr, (int)(start - 1));
		if(i != -1)
			pos = i + 1;
		
		return pos;
	}

	/**
     * Determines the character position at which the specified
     * <code>Clob</code> object <code>searchstr</code> appears in this
     * <code>Clob</code> object.  The search  begins at position
     * <code>start</code>.
     *
     * @param searchstr the substring for which to search
     * @param start the position at which to begin searching; the first position
     * is 1
     * @return the position at which the substring appears, else -1
     * @exception SQLException - if there is an error accessing the
     * <code>CLOB</code>
     */
	@Override
	public synchronized long position(Clob searchstr, long start) throws SQLException {
		checkFreed();
		// A null Clob is treated like a null string: not found.
		if(searchstr == null)
			return -1;
		// The whole search Clob is read into a String, with its length cast to int.
		return position(searchstr.getSubString(1, (int)searchstr.length()), start);
	}

	/**
     * Writes the given Java <code>String</code> to the <code>CLOB</code>
     * value that this <code>Clob</code> object designates at the position
     * <code>pos</code>. The string will overwrite the existing characters
     * in the <code>Clob</code> object starting at the position <code>pos</code>.
     * If the end of the <code>Clob</code> value is reached while writing the
     * given string, then the length of the <code>Clob</code> value will be
     * increased to accommodate the extra characters.
     * <p>
     * <b>Note:</b> If the value specified for <code>pos</code>
     * is greater than then length+1 of the <code>CLOB</code> value then the
     * behavior is undefined. Some JDBC drivers may throw a
     * <code>SQLException</code>  while other drivers may support this
     * operation.
     *
     * @param pos the position at which to start writing to the <code>CLOB</code>
     *        value that this <code>Clob</code> object represents
     * @param str the string to be written to the <code>CLOB</code>
     *        value that this <code>Clob</code> designates
     * @return the number of characters written
     * @exception SQLException if there is an error accessing the
     * <code>CLOB</code>
     */
	@Override
	public synchronized int setString(long pos, String str) throws SQLException {
		checkFreed();
		// str.length() is read below, so null must be rejected first.
		if(str == null)
			throw new PSQLException(GT.tr("The value is null."), PSQLState.DATA_ERROR);
		
		return setString(pos, str, 0, str.length());
	}

	/**
     * Writes <code>len</code> characters of <code>str</code>, starting
     * at character <code>offset</code>, to the <code>CLOB</code> value
     * that this <code>Clob</code> represents.  The string will overwrite
     * the existing characters in the <code>Clob</code> object
     * starting at the position <code>pos</code>. If the end of the
     * <code>Clob</code> value is reached while writing the given string, then
     * the length of the <code>Clob</code> value will be increased to accommodate the
     * extra characters.
     * <p>
     * <b>Note:</b> If the value specified for <code>pos</code>
     * is greater than then length+1 of the <code>CLOB</code> value then the
     * behavior is undefined. Some JDBC drivers may throw a
     * <code>SQLException</code> while other drivers may support this
     * operation.
     *
     * @param pos the position at which to start writing to this
     *        <code>Clob</code> object
     * @param str the string to be written to the <code>CLOB</code>
     *        value that this <code>Clob</code> designates
     * @param offset the offset into <code>str</code> to start reading
     * the characters to be written
     * @param len the number of characters to be written
     * @return the number of characters written
     * @exception SQLException if there is an error accessing the
     * <code>CLOB</code>
     */
	@Override
	public synchronized int setString(long pos, String str, int offset, int len) throws SQLException {
		checkFreed();
		if(str == null)
			throw new PSQLException(GT.tr("The value is null."), PSQLState.DATA_ERROR);
		// offset may equal str.length(), but only together with len 0.
		if(offset < 0 || offset > str.length())
			throw new PSQLException(GT.tr("Invlid offset parameter."), PSQLState.INVALID_PARAMETER_VALUE);
		// Comparing against str.length() - offset avoids int overflow of offset + len.
		if(len < 0 || len > str.length() - offset)
			throw new PSQLException(GT.tr("Invlid length parameter."), PSQLState.INVALID_PARAMETER_VALUE);
		// Positions go up to length + 1, so writing there appends.
		if(pos < 1 || pos > this.length + 1)
			throw new PSQLException(GT.tr("The position can not less than 1."), PSQLState.INVALID_PARAMETER_VALUE);
		
		// count from 1
		pos--;
		// When the write reaches the end, there is no tail to keep. For example, "abcdef" with pos
		// 5 and "XYZ" gives "abcd" + "XYZ" = "abcdXYZ".
		if(len + pos >= this.length) {
			if(len + pos > Integer.MAX_VALUE)
				throw new PSQLException(GT.tr("The data is too large.", Integer.MAX_VALUE), PSQLState.INVALID_PARAMETER_VALUE);
			StringBuilder newStr = new StringBuilder();
			newStr.append(this.value.substring(0, (int)pos));
			newStr.append(str.substring(offset, offset + len));
			this.value = newStr.toString();
		} else {
			StringBuilder newStr = new StringBuilder();
			newStr.append(this.value.substring(0, (int)pos));
			newStr.append(str.substring(offset, offset + len));
			// The tail after the overwritten range is kept. For example, "abcdef" with pos 2 and
			// "XY" gives "a" + "XY" + "def" = "aXYdef".
			newStr.append(this.value.substring(len + (int)pos));
			this.value = newStr.toString();
		}
		
		// length always mirrors value.length() after a write.
		this.length = this.value.length();
		
		return len;
	}

	/**
     * Retrieves a stream to be used to write Ascii characters to the
     * <code>CLOB</code> value that this <code>Clob</code> object represents,
     * starting at position <code>pos</code>. Characters written to the stream
     * will overwrite the existing characters in the <code>Clob</code> object
     * starting at the position <code>pos</code>. If the end of the <code>Clob</code>
     * value is
     * reached while writing characters to the stream, then the length of the
     * <code>Clob</code> value
     * will be increased to accommodate the extra characters.
     * <p>
     * <b>Note:</b> If the value specified for <code>pos</code> is
     * greater then the length+1 of the <code>CLOB</code> value then the
     * behavior is undefined. Some JDBC drivers may throw a
     * <code>SQLException</code> when the <code>OutputStream</code> is closed
     *
     * @param pos the position at which to start writing to the <code>CLOB</code>
     *        value
     * @return a stream to which ASCII encoded characters can be written
     * @exception SQLException if there is an error accessing the
     * <code>CLOB</code>
     * @see #getCharacterStream
     */
	@Override
	public synchronized OutputStream setAsciiStream(long pos) throws SQLException {
		// Only freed state and pos >= 1 are checked here. The upper bound is not checked.
		checkFreed();
		if(pos < 1)
			throw new PSQLException(GT.tr("The position can not less than 1."), PSQLState.INVALID_PARAMETER_VALUE);
		
		return new HGClobOutputStream(this, pos);
	}

	/**
     * Retrieves a stream to be used to write a stream of characters to the
     * <code>CLOB</code> value that this <code>Clob</code> object represents,
     * starting at position <code>pos</code>. Characters written to the stream
     * will overwrite the existing characters in the <code>Clob</code> object
     * starting at the position <code>pos</code>. If the end of the <code>Clob</code>
     * value is
     * reached while writing characters to the stream, then the length of the
     * <code>Clob</code> value
     * will be increased to accommodate the extra characters.
     * <p>
     * <b>Note:</b> If the value specified for <code>pos</code> is
     * greater then the length+1 of the <code>CLOB</code> value then the
     * behavior is undefined. Some JDBC drivers may throw a
     * <code>SQLException</code> when the <code>Writer</code> is closed
     *
     * @param pos the position at which to start writing to the <code>CLOB</code>
     *        value
     * @return a stream to which characters can be written
     * @exception SQLException if there is an error accessing the
     * <code>CLOB</code>
     * @see #getCharacterStream
     */
	@Override
	public Writer setCharacterStream(long pos) throws SQLException {
		// Only freed state and pos >= 1 are checked before the writer is created.
		checkFreed();
		if(pos < 1)
			throw new PSQLException(GT.tr("The position can not less than 1."), PSQLState.INVALID_PARAMETER_VALUE);
		
		return new HGClobWriter(this, pos);
	}

	/**
     * Truncates the <code>CLOB</code> value that this <code>Clob</code>
     * designates to have a length of <code>len</code>
     * characters.
     * <p>
     * <b>Note:</b> If the value specified for <code>pos</code> is
     * greater then the length+1 of the <code>BLOB</code> value then the
     * behavior is undefined. Some JDBC drivers may throw a
     * <code>SQLException</code> while other drivers may support this
     * operation.
     *
     * @param len the length, in characters, to which the <code>CLOB</code> value
     *        that this <code>Clob</code> object represents should be truncated
     * @exception SQLException if there is an error accessing the
     * <code>BLOB</code>
     */
	@Override
	public void truncate(long len) throws SQLException {
		// The lower bound is checked first so that negative lengths are reported as invalid, not
		// as too large.
		checkFreed();
		if(len < 0)
			throw new PSQLException(GT.tr("Invlid length parameter."), PSQLState.INVALID_PARAMETER_VALUE);
		if(len > Integer.MAX_VALUE)
			throw new PSQLException(GT.tr("The data is too large.", Integer.MAX_VALUE), PSQLState.INVALID_PARAMETER_VALUE);
		// A len at or above the current length leaves the value unchanged. There is no padding.
		if(len < this.length) {
			this.value = this.value.substring(0, (int)len);
			this.length = this.value.length();
		}
	}

	/**
     * This method frees the <code>Clob</code> and releases the resources that
     * it holds.
     *
     * The object is invalid once the <code>free</code> method is called.
     *
     * After <code>free</code> has been called, any attempt to invoke a
     * method other than <code>free</code> will result in a <code>SQLException</code>
     * being thrown.  If <code>free</code> is called multiple times, the
     * subsequent calls to <code>free</code> are treated as a no-op.
     *
     * @throws SQLException if an error occurs releasing
     * the Clob's resources
     */
	@Override
	public synchronized void free() throws SQLException {
		// length keeps its old value, but checkFreed() rejects every later guarded call.
		this.value = null;
		isClosed = true;
	}

	/**
	 * Covers two states: freed, and constructed with null. Both report OBJECT_NOT_IN_STATE.
	 */
	protected void checkFreed() throws SQLException {
		if(this.isClosed)
			throw new PSQLException(GT.tr("free() was called on this LOB previously"), PSQLState.OBJECT_NOT_IN_STATE);
		if(this.value == null)
			throw new PSQLException(GT.tr("Value of LOB may be null,please check it."), PSQLState.OBJECT_NOT_IN_STATE);
	}
	
	/**
	 * Returns a <code>Reader</code> object that contains 
	 * a partial <code>Clob</code> value, starting with the 
	 * character specified by pos, which is length charing
	 * characters in length.
	 *
	 * @param pos the offset to the first character of the partial value to
	 * be retrieved. The first character in the Clob is at position 1.
	 * @param length the length in characters of the partial value to be retrieved.
	 */
	@Override
	public synchronized Reader getCharacterStream(long pos, long length) throws SQLException {
		checkFreed();
		//pos count from 1.
		pos--;
		// The start must fall on an existing character, so an empty clob rejects every position.
		if(pos < 0 || pos > this.length - 1)
			throw new PSQLException(GT.tr("Invlid position parameter."), PSQLState.INVALID_PARAMETER_VALUE);
		// For example, with length 10 and pos 3 (index 2), at most 8 characters may be requested.
		if(length > this.length || (pos + length) > this.length)
			throw new PSQLException(GT.tr("Invlid length parameter."), PSQLState.INVALID_PARAMETER_VALUE);
		return new StringReader(this.value.substring((int)pos,(int)(pos+length)));
	}
	
	@Override
	public String toString() {
		// This is not guarded by checkFreed(), so it returns null after free() or after
		// construction with null.
		return this.value;
	}
}
