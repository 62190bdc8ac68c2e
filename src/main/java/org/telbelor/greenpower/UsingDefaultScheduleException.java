package org.telbelor.greenpower;

/**
 * Signals that the default schedule is being used.
 */
public class UsingDefaultScheduleException extends Exception {
}
