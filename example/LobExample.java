/*
 * Builds a byte LOB from the UTF-8 bytes of the first argument, or "hello world", and a character
 * LOB from the same text. It runs each through reads, searches, writes, truncation and free, and
 * prints each result.
 */
import com.velnobex.jdbc.jdbc.HGBlob;
import com.velnobex.jdbc.jdbc.HGClob;

import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * Makes an HGBlob and an HGClob from the text on the command line, and prints
 * what a few reads, writes, searches and a truncate give back.
 */
public class LobExample {

	public static void main(String[] args) throws Exception {
		String text = args.length > 0 ? args[0] : "hello world";

		HGBlob blob = new HGBlob(text.getBytes(StandardCharsets.UTF_8));
		System.out.println("blob length:            " + blob.length());
		System.out.println("blob getBytes(1, 5):    " + new String(blob.getBytes(1, 5), StandardCharsets.UTF_8));
		System.out.println("blob position(\"o\", 1): " + blob.position("o".getBytes(StandardCharsets.UTF_8), 1));
		// Writing at length()+1 appends, so the blob becomes "hello world!!".
		blob.setBytes(blob.length() + 1, "!!".getBytes(StandardCharsets.UTF_8));
		System.out.println("blob after setBytes:    " + new String(blob.getBytes(1, (int)blob.length()), StandardCharsets.UTF_8));
		blob.truncate(1);
		// Asking for more bytes than remain returns only what is left, here "h".
		System.out.println("blob after truncate(1): " + new String(blob.getBytes(1, 100), StandardCharsets.UTF_8));

		HGClob clob = new HGClob(text);
		System.out.println("clob getSubString(2,3): " + clob.getSubString(2, 3));
		System.out.println("clob position(\"o\", 1): " + clob.position("o", 1));
		try (Writer writer = clob.setCharacterStream(1)) {
			writer.write("HE");
		}
		System.out.println("clob after writer:      " + clob);
		clob.free();
		try {
			// After free() the call throws; the tests expect SQLSTATE 55000.
			clob.length();
		} catch (SQLException e) {
			System.out.println("clob after free():      " + e.getSQLState() + " " + e.getMessage());
		}
	}
}
