package com.pelmera.tools;

/**
 * One stored message and how many times in a row it was logged.
 */
class LogLine {
	
	LogLine(LogOutput out, String msg) {
		owner=out;
		message=null;
		count=1; //how often has this line been logged?
		message=msg;
	} 
	
	final LogOutput owner;
	String message;
	int count;
}
