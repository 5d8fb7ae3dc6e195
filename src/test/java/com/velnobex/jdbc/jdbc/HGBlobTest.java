/*
 * Tests HGBlob against an 11-byte "hello world", checking reads, searches, writes through calls
 * and streams, truncation and free. Positions count from 1. Refusals are checked by SQLSTATE:
 * 22000 for null data, 22023 for a bad position, length, offset or truncate size, and 55000 after
 * free(). The static helpers are also imported by HGClobTest.
 */
package com.velnobex.jdbc.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.text.NumberFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class HGBlobTest {

	private final HGBlob blob;

	/**
	 * JUnit Jupiter creates a new instance for each test method by default, so every test starts
	 * from an unmodified "hello world" even though many tests change it.
	 */
	HGBlobTest() throws SQLException {
		blob = new HGBlob(bytes("hello world"));
	}

	/**
	 * US-ASCII keeps one character per byte, so a byte position equals the string index plus one.
	 */
	static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	static String text(byte[] b) {
		return new String(b, StandardCharsets.US_ASCII);
	}

	static String read(InputStream in) throws IOException {
		return text(in.readAllBytes());
	}

	/**
	 * Returns the exception so callers can also check its message. assertThrows also accepts
	 * subclasses such as PSQLException.
	 */
	static SQLException assertRefused(String state, Executable call) {
		SQLException e = assertThrows(SQLException.class, call);
		assertEquals(state, e.getSQLState());
		return e;
	}

	@Test
	void nullBytesAreRefused() {
		assertRefused("22000", () -> new HGBlob(null));
	}

	@Test
	void reads() throws Exception {
		assertEquals(11, blob.length());
		assertEquals("hello", text(blob.getBytes(1, 5)));
		// A length past the end is cut short: positions 7 to 11 give "world".
		assertEquals("world", text(blob.getBytes(7, 100)));
		assertEquals("hello world", read(blob.getBinaryStream()));
	}

	@Test
	void getBytesAtOrPastTheEndIsEmpty() throws Exception {
		// Position 11 is the last byte. Position 12, which is length+1, gives an empty array
		// rather than an error.
		assertEquals("d", text(blob.getBytes(11, 3)));
		assertEquals("", text(blob.getBytes(12, 3)));
		HGBlob empty = new HGBlob(new byte[0]);
		assertEquals(0, empty.getBytes(1, 0).length);
		// An empty pattern is found at the start position.
		assertEquals(1, blob.position(empty, 1));
	}

	@Test
	void partialStream() throws Exception {
		assertEquals("hello world", read(blob.getBinaryStream(1, 11)));
		// Unlike getBytes, the stream form is strict. Position 0 and position 12 are refused. From
		// position 8, a length of 5 would end at 12, past the 11 bytes, so it is refused.
		assertEquals("world", read(blob.getBinaryStream(7, 5)));
		assertEquals("ell", read(blob.getBinaryStream(2, 3)));
		assertEquals("Invlid position parameter.", assertRefused("22023", () -> blob.getBinaryStream(0, 3)).getMessage());
		assertEquals("Invlid position parameter.", assertRefused("22023", () -> blob.getBinaryStream(12, 1)).getMessage());
		assertEquals("Invlid length parameter.", assertRefused("22023", () -> blob.getBinaryStream(8, 5)).getMessage());
	}

	@Test
	void writesOverwriteAndExtend() throws Exception {
		// The return value is the number of bytes written. "EL" replaces positions 2 and 3.
		assertEquals(2, blob.setBytes(2, bytes("EL")));
		// Offset 2 and length 2 take "!!" from "ab!!". Position 12 is length+1, so the bytes are
		// appended and the blob grows to 13 bytes.
		assertEquals(2, blob.setBytes(12, bytes("ab!!"), 2, 2));
		assertArrayEquals(bytes("hELlo world!!"), blob.getBytes(1, 100));
	}

	@Test
	void badWritesAreRefused() {
		// Position 13 lies beyond length+1 (12) and is refused.
		assertRefused("22023", () -> blob.setBytes(13, bytes("x")));
		assertRefused("22023", () -> blob.setBytes(1, bytes("x"), -1, 1));
		// Offset 1 plus length 2 ends at 3, past the two-byte array.
		assertRefused("22023", () -> blob.setBytes(1, bytes("xy"), 1, 2));
		// Null data gets 22000 even with a zero length, as in the constructor.
		assertRefused("22000", () -> blob.setBytes(1, null, 0, 0));
	}

	@Test
	void search() throws Exception {
		assertEquals(7, blob.position(bytes("world"), 1));
		// Starting at 6 skips the "o" at 5 and finds the one at 8.
		assertEquals(8, blob.position(bytes("o"), 6));
		assertEquals(-1, blob.position(bytes("xyz"), 1));
		assertEquals(4, blob.position(new HGBlob(bytes("lo")), 1));
	}

	@Test
	void truncate() throws Exception {
		blob.truncate(5);
		assertEquals("hello", text(blob.getBytes(1, 100)));
		assertEquals("Cannot truncate LOB to a negative length.", assertRefused("22023", () -> blob.truncate(-1)).getMessage());
		// The expected message formats Integer.MAX_VALUE with the default-locale NumberFormat, so
		// the grouping separators match. 3000000000 is above the int range.
		assertEquals("PostgreSQL LOBs can only index to: " + NumberFormat.getInstance().format(Integer.MAX_VALUE),
				assertRefused("22023", () -> blob.truncate(3000000000L)).getMessage());
	}

	@Test
	void freeRefusesEveryLaterCall() throws Exception {
		blob.free();
		SQLException e = assertRefused("55000", blob::length);
		assertEquals("free() was called on this LOB previously", e.getMessage());
		assertRefused("55000", () -> blob.getBytes(1, 1));
		assertRefused("55000", () -> blob.setBytes(1, bytes("x")));
		assertRefused("55000", () -> blob.position(bytes("x"), 1));
		assertRefused("55000", () -> blob.truncate(0));
		assertRefused("55000", blob::getBinaryStream);
	}

	@Test
	void binaryStreamWrites() throws Exception {
		// HGBlobOutputStream adds each write's count to its position, so the writes follow on from
		// 7: "WORLD" fills 7 to 11, then each '!' appends.
		try (OutputStream out = blob.setBinaryStream(7)) {
			out.write(bytes("WORLD"));
			out.write('!');
			out.write('!');
		}
		assertEquals("hello WORLD!!", text(blob.getBytes(1, 100)));
	}

	@Test
	void binaryStreamWritePastTheEndFails() throws Exception {
		// Creating the stream at position 30 succeeds. The refusal comes only at the first write,
		// as an IOException wrapping the SQLException, and the blob stays unchanged.
		OutputStream out = blob.setBinaryStream(30);
		assertThrows(IOException.class, () -> out.write(bytes("x")));
		assertEquals("hello world", text(blob.getBytes(1, 100)));
	}
}
