package com.velnobex.jdbc.jdbc;

import com.velnobex.jdbc.util.GT;
import com.velnobex.jdbc.util.PSQLException;
import com.velnobex.jdbc.util.PSQLState;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * Implements the Blob interface of the JDBC specification.
 * 
 * @see java.sql.Blob
 */
public class HGBlob implements java.sql.Blob {

	// attributes ---------------------------------------------------------------------------------
	
	/**
	 * The length of the blob.
	 */
	private long length = -1;
	
	/**
	 * The byte array which is the data of the blob.
	 */
	private byte[] byteArray;
	
	/**
	 * Set only by free(). checkFreed() throws once it is true, and most public methods call it
	 * first.
	 */
	private boolean isClosed = false;

	// constructors -------------------------------------------------------------------------------
	
	/**
	 * Creates an instance of HGBlob based on the specified byte array.
	 * 
	 * @param value The byte array which is the data of the blob to create.
	 * @throws SQLException if the specified byte array is null, this exception will be thrown.
	 */
	public HGBlob(byte[] value) throws SQLException {
		// A null array is rejected here, so byteArray is non-null until free(). The caller's array
		// is kept as is, not copied, so later changes made through it show up in this blob.
		if(value != null) {
			this.length = value.length;
			this.byteArray = value;
		}
		else
			throw new PSQLException(GT.tr("the value is null"), PSQLState.DATA_ERROR);
	}

	// interface Blob methods ---------------------------------------------------------------------
	
	/**
     * This method frees the <code>Blob</code> and releases the resources
     * that it holds.  The object is invalid once the <code>free</code>
     * method is called. If <code>free</code> is called multiple times,
     * the subsequent calls to <code>free</code> are treated as a no-op.
     *
     * @throws SQLException if an error occurs releasing
     * the Blob's resources
     */
	@Override
	public synchronized void free() throws SQLException {
		// Repeated calls just repeat the same assignments, so a second free() has no further
		// effect.
		byteArray = null;
		length = -1;
		isClosed = true;
	}

	/**
     * Truncates the <code>BLOB</code> value that this <code>Blob</code>
     * object represents to be <code>len</code> bytes in length.
     * <p>
     *
     * <b>Note:</b> If the value specified for <code>pos</code>
     * is greater then the length+1 of the <code>BLOB</code> value then the
     * behavior is undefined. Some JDBC drivers may throw a
     * <code>SQLException</code> while other drivers may support this
     * operation.
     *
     * @exception SQLException if there is an error accessing the
     * <code>BLOB</code> or
     */
	@Override
	public synchronized void truncate(long len) throws SQLException {
		// This path only shrinks. The copy reads len bytes from the current array, so len must not
		// exceed the current length, or System.arraycopy throws.
		checkFreed();
		//the value canbe truancated can not less than 0 and exceed max of intenger.
		if(len < 0)
			throw new PSQLException(GT.tr("Cannot truncate LOB to a negative length."), PSQLState.INVALID_PARAMETER_VALUE);
		// Java arrays are indexed by int, so a longer target length cannot be represented.
		if(len > Integer.MAX_VALUE)
			throw new PSQLException(GT.tr("PostgreSQL LOBs can only index to: {0}", Integer.MAX_VALUE), PSQLState.INVALID_PARAMETER_VALUE);
		
		// The new array is exactly len bytes long, so length() reports len afterwards.
		byte[] tempByteArray = new byte[(int)len];
		System.arraycopy(this.byteArray, 0, tempByteArray, 0, (int)len);
		this.byteArray = tempByteArray;
		this.length = this.byteArray.length;
	}

	/**
     * Returns the length of the <code>BLOB</code> value that
     * this <code>Blob</code> object represents.
     * <p>
     * <b>Note:</b> Implementer note:
     *  Should populate the class variable length when {@link #getBytes(long, int)}
     *  or {@link #getBinaryStream(long, long)} is called. This allows for storing and
     *  size the length of the byte[] or InputStream when available or getting
     *  the length only upon request.
     * @return length of the <code>BLOB</code> in bytes
     * @exception SQLException if an error occurs accessing the length
     */
	@Override
	public synchronized long length() throws SQLException {
		checkFreed();
		return length;
	}

	/**
     * Writes the given array of bytes to the <code>BLOB</code> object
     * that this <code>Blob</code> object represents, starting at position
     * <code>pos</code>, and returns the number of bytes written.
     * The array of bytes will overwrite the existing bytes
     * in the <code>Blob</code> object starting at the position <code>pos</code>.
     * If the end of the <code>Blob</code> value is reached while writing the array of bytes,
     * then the length of the <code>Blob</code> value will be increased
     * to accommodate the extra bytes.
     * <p>
     * <b>Note:</b> If the value specified for <code>pos</code>
     * is greater then the length+1 of the <code>BLOB</code> value then the
     * behavior is undefined. Some JDBC drivers may throw a
     * <code>SQLException</code> while other drivers may support this
     * operation.
     *
     * @param pos the position in the <code>BLOB</code> object at which
     *        to start writing; the first position is 1
     * @param bytes the array of bytes to be written to the <code>BLOB</code>
     *        value that this <code>Blob</code> object represents
     * @return the number of bytes actually written
     * @exception SQLException if there is an error accessing the
     * <code>BLOB</code>
     */
	@Override
	public synchronized int setBytes(long pos, byte[] bytes) throws SQLException {
		// bytes.length is read here, before the four-argument overload checks for null.
		return setBytes(pos, bytes, 0, bytes.length);
	}

	/**
     * Writes all or part of the given <code>array</code> of <code>byte</code>s
     * to the <code>BLOB</code> value that this
     * <code>Blob</code> object represents and returns the number of
     * bytes written.
     * The <code>offset</code> and <code>len</code> determine what part of
     * <code>array</code> to write to the <code>Blob</code>.
     * Writing starts at position, <code>pos</code>, in the <code>BLOB</code>
     * value; <code>len</code>bytes from <code>array</code> starting at
     * byte <code>offset</code> are written.
     * The array of bytes will overwrite the existing bytes
     * in the <code>Blob</code> object starting at the position <code>pos</code>.
     * If the end of the <code>Blob</code> value is reached while writing the byte array,
     * then the length of the <code>Blob</code> value will
     * be increased to accommodate the extra bytes.
     * <p>
     * <b>Note:</b> If the value specified for <code>pos</code>
     * is greater then the length+1 of the <code>BLOB</code> value then the
     * behavior is undefined. Some JDBC drivers may throw a
     * <code>SQLException</code> while other drivers may support this
     * operation.
     *
     * @param pos the position in the <code>BLOB</code> object at which
     *        to start writing; the first position is 1
     * @param bytes the array of bytes to be written to the
     *        <code>BLOB</code> value that this <code>Blob</code> object represents
     * @param offset the offset into the array <code>bytes</code> at which
     *        to start reading the bytes to be set
     * @param len the number of bytes to be written to the <code>BLOB</code>
     *        value from the array of bytes <code>bytes</code>
     * @return the number of bytes actually written
     * @exception SQLException if there is an error accessing the
     * <code>BLOB</code>
     */
	@Override
	public synchronized int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
		checkFreed();
		//if bytes is null, offset out of range of bytes, len out of range,
		if(bytes == null)
			throw new PSQLException(GT.tr("The value is null."), PSQLState.DATA_ERROR);
		// offset may equal bytes.length, but only together with len 0.
		if(offset < 0 || offset > bytes.length)
			throw new PSQLException(GT.tr("Invlid offset parameter."), PSQLState.INVALID_PARAMETER_VALUE);
		// Comparing against bytes.length - offset avoids the int overflow that offset + len could
		// cause.
		if(len < 0 || len > bytes.length - offset)
			throw new PSQLException(GT.tr("Invlid length parameter."), PSQLState.INVALID_PARAMETER_VALUE);
		//the positon can not less than 1
		if(pos < 1 || pos > this.length + 1)
			throw new PSQLException(GT.tr("Invlid position parameter."), PSQLState.INVALID_PARAMETER_VALUE);
		
		//the new length of byteArray
		if(len + pos - 1 > this.length) {
			// pos is a long, so this sum cannot overflow. It keeps the new size pos + len - 1
			// within an int.
			if(pos + len > Integer.MAX_VALUE)
				throw new PSQLException(GT.tr("The data is too large.", Integer.MAX_VALUE), PSQLState.INVALID_PARAMETER_VALUE);
			// For example, length 10, pos 9 and len 5 give a 13-byte array. Old bytes go to 0..9,
			// and the new bytes overwrite 8..12.
			byte[] tmpByteArray = new byte[(int)(pos + len - 1)];
			// An empty current array has nothing to carry over.
			if(this.byteArray.length > 0)
				System.arraycopy(this.byteArray, 0, tmpByteArray, 0, this.byteArray.length);
			// The old content is copied first, so the new bytes overwrite the overlapping region
			// rather than being overwritten.
			System.arraycopy(bytes, offset, tmpByteArray, (int)pos - 1, len);
			
			this.byteArray = tmpByteArray;
		} else {
			// The write ends inside the current data, so it is done in place and the length is
			// unchanged.
			System.arraycopy(bytes, offset, this.byteArray, (int)pos - 1, len);
		}
		
		// length always mirrors byteArray.length after a write.
		this.length = byteArray.length;
		
		// Every requested byte is written once validation passes, so the result is always len.
		return len;
	}

	/**
     * Retrieves all or part of the <code>BLOB</code>
     * value that this <code>Blob</code> object represents, as an array of
     * bytes.  This <code>byte</code> array contains up to <code>length</code>
     * consecutive bytes starting at position <code>pos</code>.
     *
     * @param pos the ordinal position of the first byte in the
     * <code>BLOB</code> value to be extracted; the first byte is at offset 1
     * @param length the number of consecutive bytes to be copied
     * @return a byte array containing up to <code>length</code>
     * consecutive bytes from the <code>BLOB</code> value designated
     * by this <code>Blob</code> object, starting with the
     * byte at position <code>pos</code>.
     * @exception SQLException if there is an error accessing the
     */
	@Override
	public synchronized byte[] getBytes(long pos, int length) throws SQLException {
		// This also checks for free(), pos >= 1, length >= 0 and pos + length - 1 <=
		// Integer.MAX_VALUE.
		assertPosition(pos, length);
		
		// pos count from 1.
		if(pos > this.length)
			pos = this.length + 1;
		
		// Reads past the end are clipped rather than rejected. For example, length 10, pos 8 and
		// length 5 return 3 bytes (positions 8, 9 and 10). A pos beyond the end has been moved to
		// length + 1, which yields an empty array.
		if(pos - 1 + length > this.length)
			length = (int)(this.length -pos + 1);
		
		// This may be zero-length, and it is a copy, so callers cannot change the blob through it.
		byte[] res = new byte[length];
		System.arraycopy(this.byteArray, (int)pos - 1, res, 0, length);
		
		return res;
	}

	/**
     * Retrieves the <code>BLOB</code> designated by this
     * <code>Blob</code> instance as a stream.
     *
     * @return a stream containing the <code>BLOB</code> data
     * @exception SQLException if there is an error accessing the
     * <code>BLOB</code>
     * @see #setBinaryStream
     */
	@Override
	public synchronized InputStream getBinaryStream() throws SQLException {
		// After this check byteArray is non-null, because only free() clears it and free() also
		// sets isClosed.
		checkFreed();
		
		if(this.byteArray != null) {
			// ByteArrayInputStream reads the given buffer directly. In-place writes made before
			// the stream is read are therefore visible through it, but writes that grow the blob
			// replace the array and are not.
			return new ByteArrayInputStream(this.byteArray);
		} else {
			throw new PSQLException(GT.tr("The value is null."), PSQLState.DATA_ERROR);
		}
	}

	/**
     * Returns an <code>InputStream</code> object that contains a partial <code>Blob</code> value,
     * starting  with the byte specified by pos, which is length bytes in length.
     *
     * @param pos the offset to the first byte of the partial value to be retrieved.
     *            The first byte in the <code>Blob</code> is at position 1
     * @param length the length in bytes of the partial value to be retrieved
     * @return <code>InputStream</code> through which
     * the partial <code>Blob</code> value can be read.
     * @throws SQLException if pos is less than 1 or if pos is greater than the number of bytes
     * in the <code>Blob</code> or if pos + length is greater than the number of bytes
     * in the <code>Blob</code>
     */
	@Override
	public synchronized InputStream getBinaryStream(long pos, long length) throws SQLException {
		// The conversion to a 0-based index happens before the range checks that follow.
		checkFreed();
		//pos count from 1.
		pos--;
		// The start must fall on an existing byte, so an empty blob rejects every position.
		if(pos < 0 || pos > this.length - 1)
			throw new PSQLException(GT.tr("Invlid position parameter."), PSQLState.INVALID_PARAMETER_VALUE);
		// For example, with length 10 and pos 3 (index 2), at most 8 bytes may be requested.
		if(length > this.length || (pos + length) > this.length)
			throw new PSQLException(GT.tr("Invlid length parameter."), PSQLState.INVALID_PARAMETER_VALUE);
		
		// The stream shares this blob's array rather than a copy.
		return new ByteArrayInputStream(this.byteArray, (int)pos, (int)length);
	}

	/**
     * Retrieves a stream to be used to write a stream of bytes to the <code>BLOB</code>
     * value that this <code>Blob</code> object represents, starting at position
     * <code>pos</code>.
     * <p>
     * The bytes written to the stream will overwrite
     * the existing bytes in the <code>Blob</code> object starting
     * at the position pos.
     * If the end of the <code>Blob</code> value is reached while writing to the stream,
     * then the length of the <code>Blob</code> value will
     * be increased to accommodate the extra bytes.
     * <p>
     * <b>Note:</b> If the value specified for <code>pos</code>
     * is greater then the length+1 of the <code>BLOB</code> value then the
     * behavior is undefined. Some JDBC drivers may throw a
     * <code>SQLException</code> the next time a method is called on the stream
     *
     * @param pos the position in the <code>BLOB</code> object at which
     *        to start writing; the first position is 1
     * @return a <code>java.io.OutputStream</code> object to which data can be written
     * @exception SQLException if there is an error accessing the
     * <code>BLOB</code>
     * @see #getBinaryStream
     */
	@Override
	public synchronized OutputStream setBinaryStream(long pos) throws SQLException {
		// Only freed state and pos >= 1 are checked here. The upper bound is not checked.
		assertPosition(pos);
		
		return new HGBlobOutputStream(this, pos);
	}

	/**
     * Determines the byte position at which the specified byte
     * <code>pattern</code> begins within the <code>BLOB</code>
     * value that this <code>Blob</code> object represents.  The
     * search begins at position <code>start</code>
     *
     * @param pattern the byte array for which to search
     * @param start the position at which to begin searching; the
     *        first position is 1
     * @return the position at which the pattern begins, else -1
     * @exception SQLException if there is an error accessing the
     * <code>BLOB</code>
     */
	@Override
	public synchronized long position(byte[] pattern, long start) throws SQLException {
		// This check must precede assertPosition, which reads pattern.length.
		if(pattern == null)
			throw new PSQLException(GT.tr("The pattern cannot be null"), PSQLState.DATA_ERROR);
		// Keeps start + pattern.length - 1 within int range, so i + j below cannot overflow.
		assertPosition(start, pattern.length);
		
		//pos count from 1.
		start--;
		long pos = -1;
		// The last candidate index is length - pattern.length. For example, length 10 and a 3-byte
		// pattern try indexes up to 7. A start past that point returns -1, and an empty pattern
		// matches at start.
		for(int i = (int)start; i <= this.length-pattern.length; i++) {
			
			boolean isOk = true;
			
			for(int j = 0; j < pattern.length; j++) {
				if(this.byteArray[i+j] != pattern[j]) {
					isOk = false;
					break;
				}
			}
			
			if(isOk) {
				// The 0-based index is converted back to the 1-based position callers use.
				pos = i + 1;
				break;
			}
		}
		
		return pos;
	}

	/**
     * Determines the byte position at which the specified <code>Blob</code>
     * object <code>pattern</code> begins within the <code>BLOB</code>
     * value  that this <code>Blob</code> object represents.  The
     * search begins at position <code>start</code>
     *
     * @param pattern the <code>Blob</code> object designating
     * the <code>BLOB</code> value for which to search
     * @param start the position in the <code>BLOB</code> value
     * at which to begin searching; the first position is 1
     * @return the position at which the pattern appears, else -1
     * @exception SQLException if there is an error accessing the
     * <code>BLOB</code>
     */
	@Override
	public synchronized long position(Blob pattern, long start) throws SQLException {
		// The whole pattern blob is read into memory, with its length cast to int.
		return position(pattern.getBytes(1, (int)pattern.length()), start);
	}
	
	/**
	 * A length of 0 reduces the range check to pos alone.
	 */
	protected void assertPosition(long pos) throws SQLException {
		assertPosition(pos, 0);
	}
	
	protected void assertPosition(long pos, long len) throws SQLException {
		checkFreed();
		
		if(pos < 1)
			throw new PSQLException(GT.tr("LOB positioning offsets start at 1."), PSQLState.INVALID_PARAMETER_VALUE);
		
		// pos and len are longs, so pos + len - 1 is computed without int overflow.
		if(pos + len -1 > Integer.MAX_VALUE)
			throw new PSQLException(GT.tr("PostgreSQL LOBs can only index to: {0}", Integer.MAX_VALUE), PSQLState.INVALID_PARAMETER_VALUE);
		
		if(len < 0)
			throw new PSQLException(GT.tr("the length cannot less than 0"), PSQLState.INVALID_PARAMETER_VALUE);
	}
	
	/**
	 * Called first by most public methods, so use after free() fails with OBJECT_NOT_IN_STATE.
	 */
	protected void checkFreed() throws SQLException {
		if(isClosed)
			throw new PSQLException(GT.tr("free() was called on this LOB previously"), PSQLState.OBJECT_NOT_IN_STATE);
	}
}
