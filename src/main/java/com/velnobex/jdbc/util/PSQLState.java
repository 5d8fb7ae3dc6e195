package com.velnobex.jdbc.util;

/**
 * The PostgreSQL SQLSTATE codes that the driver refuses with.
 */
public enum PSQLState {

	DATA_ERROR("22000"),
	INVALID_PARAMETER_VALUE("22023"),
	OBJECT_NOT_IN_STATE("55000");

	private final String state;

	PSQLState(String state) {
		this.state = state;
	}

	public String getState() {
		return state;
	}
}
