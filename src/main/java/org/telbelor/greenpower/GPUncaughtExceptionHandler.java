/*
 * Logs any exception that reaches a thread uncaught, first its toString and then its full stack
 * trace printed into a StringWriter, and then passes it on to the default handler that was
 * installed when this object was built.
 */
package org.telbelor.greenpower;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class GPUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{
	private String mTag="GreenPowerUncaught";
	private Thread.UncaughtExceptionHandler defaultUEH;

	public GPUncaughtExceptionHandler()
	{
		// Captured once, at construction; the handler in place at that moment receives every
		// exception after it has been logged here.
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}
	
	// called by the system for exceptions nobody caught; logs them, then passes them on
	@Override
	public void uncaughtException(Thread t, Throwable e)
	{
    	{
			try 
			{
				Log.e(mTag,"Exception uncaught:"+e.toString());
				final Writer result = new StringWriter();
				final PrintWriter printWriter = new PrintWriter(result);
				e.printStackTrace(printWriter);
				String stacktrace = result.toString();
				Log.e(mTag,stacktrace);
			} 
			catch(Exception ex) 
			{
				Log.e(mTag,"Exception: "+ex.getMessage(), ex);
			}
		}
		defaultUEH.uncaughtException(t, e);
	}
}
