package com.pelmera.tools;

/** Base class for logging. Does nothing unless overridden. */
public class LogBase {

	public void log(int logLevel, String logMessage) {
		//does nothing
	}
	
	
	/**
	 * The base class drops the exception; only subclasses record it.
	 */
	public void logException(String category, String exceptionString, Exception logException) {
		
	}

}
