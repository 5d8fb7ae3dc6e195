/*
 * Tests HGClob against "hello world" with the same checks as HGBlobTest, reusing its helpers.
 * Positions count from 1. Refusals are 22000 for a null string, 22023 for bad positions, lengths
 * or truncate sizes, and 55000 after free(). A clob made from null is refused on every call with
 * 55000, whereas HGBlob(null) fails at construction with 22000.
 */
package com.velnobex.jdbc.jdbc;

import static com.velnobex.jdbc.jdbc.HGBlobTest.assertRefused;
import static com.velnobex.jdbc.jdbc.HGBlobTest.bytes;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

import org.junit.jupiter.api.Test;

class HGClobTest {

	/**
	 * Initialized anew for each test instance, so changes made by one test do not reach another.
	 */
	private final HGClob clob = new HGClob("hello world");

	/**
	 * Reader.transferTo copies every remaining character into the StringWriter.
	 */
	static String read(Reader in) throws IOException {
		StringWriter out = new StringWriter();
		in.transferTo(out);
		return out.toString();
	}

	@Test
	void reads() throws Exception {
		assertEquals(11, clob.length());
		assertEquals("hello", clob.getSubString(1, 5));
		assertEquals("world", clob.getSubString(7, 100));
		// Position 12 is length+1 and gives an empty string rather than an error.
		assertEquals("", clob.getSubString(12, 3));
		assertEquals("hello world", read(clob.getCharacterStream()));
		// The ASCII stream is read back as bytes and decoded as US-ASCII by the shared helper.
		assertEquals("hello world", HGBlobTest.read(clob.getAsciiStream()));
		assertEquals("hello world", clob.toString());
	}

	@Test
	void nullClobRefusesEveryCall() {
		// Construction accepts null; only later calls are refused.
		HGClob empty = new HGClob(null);
		assertRefused("55000", empty::length);
		assertRefused("55000", () -> empty.getSubString(1, 1));
		assertRefused("55000", () -> empty.setString(1, "x"));
		assertRefused("55000", () -> empty.position("x", 1));
		assertRefused("55000", () -> empty.truncate(0));
		assertRefused("55000", empty::getCharacterStream);
	}

	@Test
	void partialReader() throws Exception {
		assertEquals("hello world", read(clob.getCharacterStream(1, 11)));
		assertEquals("world", read(clob.getCharacterStream(7, 5)));
		// Same strict checks as the blob stream: from 8, a length of 5 would end at 12, past the
		// 11 characters.
		assertEquals("Invlid position parameter.", assertRefused("22023", () -> clob.getCharacterStream(0, 3)).getMessage());
		assertEquals("Invlid length parameter.", assertRefused("22023", () -> clob.getCharacterStream(8, 5)).getMessage());
	}

	@Test
	void writesOverwriteAndExtend() throws Exception {
		assertEquals(2, clob.setString(2, "EL"));
		// Offset 2 and length 2 take "!!" and append it at length+1.
		assertEquals(2, clob.setString(12, "ab!!", 2, 2));
		assertEquals("hELlo world!!", clob.toString());
	}

	@Test
	void badWritesAreRefused() {
		assertRefused("22000", () -> clob.setString(1, null));
		assertRefused("22023", () -> clob.setString(13, "x"));
		// Offset 1 plus length 2 runs past the two-character string.
		assertRefused("22023", () -> clob.setString(1, "xy", 1, 2));
	}

	@Test
	void search() throws Exception {
		assertEquals(7, clob.position("world", 1));
		assertEquals(8, clob.position("o", 6));
		assertEquals(-1, clob.position("xyz", 1));
		// The HGClob overload finds "lo" at 4, as the String form would.
		assertEquals(4, clob.position(new HGClob("lo"), 1));
	}

	@Test
	void truncate() throws Exception {
		clob.truncate(5);
		assertEquals("hello", clob.toString());
		assertRefused("22023", () -> clob.truncate(-1));
		// 3000000000 is above the int range and is refused like a negative size.
		assertRefused("22023", () -> clob.truncate(3000000000L));
	}

	@Test
	void freeRefusesEveryLaterCall() throws Exception {
		clob.free();
		// A freed clob gives the same message as a freed blob.
		assertEquals("free() was called on this LOB previously", assertRefused("55000", clob::length).getMessage());
		assertRefused("55000", () -> clob.getSubString(1, 1));
		assertRefused("55000", () -> clob.setString(1, "x"));
		assertRefused("55000", () -> clob.position("x", 1));
	}

	@Test
	void asciiStreamWrites() throws Exception {
		// The bytes are decoded as US-ASCII and written through HGClobWriter. "WORLD" replaces 7
		// to 11, then "!!" is appended.
		try (OutputStream out = clob.setAsciiStream(7)) {
			out.write(bytes("WORLD!!"));
		}
		assertEquals("hello WORLD!!", clob.toString());
	}

	@Test
	void characterStreamWritesGoOnWhereTheLastEnded() throws Exception {
		// The writer advances by setString's return. "LLO" covers 3 to 5, then " there" overwrites
		// the six characters from 6 to 11, so the length stays 11.
		try (Writer out = clob.setCharacterStream(3)) {
			out.write("LLO");
			out.write(" there");
		}
		assertEquals("heLLO there", clob.toString());
	}

	@Test
	void streamsAtPositionZeroAreRefused() {
		// Position 0 is refused when the stream is created, not at the first write.
		assertRefused("22023", () -> clob.setAsciiStream(0));
		assertRefused("22023", () -> clob.setCharacterStream(0));
	}
}
