package com.velnobex.jdbc.util;

import java.text.MessageFormat;

/**
 * Builds the messages of the driver.
 */
public class GT {

	/**
	 * Fills the <code>{0}</code>-style placeholders of the message from args,
	 * as <code>java.text.MessageFormat</code> does.
	 * 
	 * @param message the message, with or without placeholders
	 * @param args the values of the placeholders
	 * @return the message, as it is when no argument is passed
	 */
	public static String tr(String message, Object... args) {
		if(args.length == 0)
			return message;
		return MessageFormat.format(message, args);
	}
}
