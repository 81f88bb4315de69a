/*
 * Checked exception for data errors, with an optional message.
 */
package com.ixvebex.vokTrainer.error;

public class DataException extends Exception {

	public DataException() {
		super();
	}

	public DataException(String message) {
		super(message);
	}

}
