/*
 * A checked exception that adds nothing to Exception beyond an optional message.
 */
package org.telbelor.greenpower.display;

public class LVLValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	public LVLValidationException() {
	}

	public LVLValidationException(String s) {
		super(s);
	}
}
