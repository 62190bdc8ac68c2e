package org.telbelor.greenpower;

/**
 * Thrown when a time can't be read, or its hour or minute falls outside 0-23 or 0-59.
 */
public class InvalidTimeException extends Exception 
{
	public InvalidTimeException(String string) {
		super(string);
	}

}
