package com.velnobex.jdbc.util;

import java.sql.SQLException;

/**
 * An <code>SQLException</code> carrying the SQLSTATE of a {@link PSQLState}.
 */
public class PSQLException extends SQLException {

	public PSQLException(String message, PSQLState state) {
		super(message, state.getState());
	}
}
