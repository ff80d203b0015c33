/*
 * Filters messages by a numeric level, where lower numbers pass more easily, and writes them to
 * the Android log under a tag shared by all instances. Once storing is switched on, passed
 * messages are kept with consecutive repeats counted, and sendLogEmail hands them to an email. The
 * category methods look up a level set earlier per category.
 */
package com.pelmera.tools;

import android.content.Context;
import android.util.Log;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

public class LogOutput extends LogBase {
	private HashMap categoryLevels=new HashMap();
	/**
	 * The tag is static, so each new LogOutput replaces it for every instance.
	 */
	static String tag=null;
	public LogOutput(String tagName)
	{
		tag=tagName;		
	}
	
	int logLevel=1;
	
	public void setLogLevel(int newLevel) {
		logLevel=newLevel;
		
		storeLogLine("setCurrentLogLevel to: "+newLevel);
	}	
	
	private Vector storedLines=null;
	private String lastMessage="";
	
	@Override
	public void log(int level, String message)
	{
		// A message passes when its level is at most logLevel; with logLevel 1, levels 1 and -1
		// pass and level 2 does not.
		if(level<=logLevel)
		{
				storeLogLine(message);
				lastMessage=message;
				Log.d(tag, "["+ level+"] "+message);
		}
	}
	
	
	/** Starts keeping the logged lines, which sendLogEmail mails when leaving. */
	public void storeLogLines_sendEmailWhenLeaving() {
		storedLines=new Vector();
	}
	
	public void sendLogEmail(Context context) {
		if (storedLines!=null) {
			
			Vector tempLines=storedLines;
			// The list is detached first, so the lines logged below are not stored into the list
			// being sent.
			storedLines=null;
			
			log(-1, "LogOutput.openEmailIntent() ...SendStoredLogLines!");
			String email_content=tempLines.size()+" lines ";
			
			Enumeration e=tempLines.elements();
			while (e.hasMoreElements()) {
				LogLine end=(LogLine)e.nextElement();
				if (end.count>1)
					email_content=email_content+end.message+" (LOGGED "+end.count+" TIMES)\n"; 
				else
					email_content=email_content+end.message+"\n";
			}
			
			log(1, "outputting logline email_content has size of "+email_content.length());
			// The subject uses the third dot-separated part of the tag, so the tag needs at least
			// three parts.
			RandomUtil.sendEmail(context
					, "Send Debug-Info Email to Example Studio via ..."
					, "debug@studio.example"
					, "debug-info for "+tag.split("\\.")[2]
					, email_content
					);
		} else {
			log(1, "LogOutput.openEmailIntent() no LogLines. This may be intentional if storeLogLines_sendEmailWhenLeaving() was commented out!");
		}
	}

	
	public void storeLogLine(String message) {
		if (storedLines!=null) {
			int lastLineIdx=storedLines.size()-1;
			// A message equal to the last stored one only raises that line's count.
			if (lastLineIdx>=0 && ((LogLine)storedLines.elementAt(lastLineIdx)).message.equals(message))
				((LogLine)storedLines.elementAt(lastLineIdx)).count++;
			else
				storedLines.add(new LogLine(this, message));
		}
	}
	
	
	public void setCategoryLevel(String category, int level) {
		categoryLevels.put(category, level);
		storeLogLine("setCategoryLogLevel for : "+category+" to: "+level);
	}
	
	
	public void logCategory(String category, int relative, String message) {
		if (logLevel>0) {
			// The category must have been set, because a missing key gives null here; category
			// level 2 with relative 3 logs at level 4.
			int level=Integer.valueOf(categoryLevels.get(category).toString())+(relative-1);
			log(level, "["+category+"] "+message);
		}
	}
	
	
	public void logCategory(String category, String message) {
		if (logLevel>0) {
			int level=Integer.valueOf(categoryLevels.get(category).toString());
			log(level, "["+category+"] "+message);
		}
	}
	
	
	@Override
	public void logException(String tag, String message, Exception e) {
		Logger logger=new Logger(tag, message, e); //this class also writes the logs..
	}
	
	
	public boolean isLoggable(int requiredLevel) {
		return logLevel>=requiredLevel;
	}
	
	
}
