package org.telbelor.greenpower;

/**
 * Thrown when an hour or minute falls outside 0-23 or 0-59.
 */
public class InvalidTimeException extends Exception 
{
	public InvalidTimeException(String string) {
		super(string);
	}

}
