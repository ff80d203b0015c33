package com.pelmera.tools;

import java.util.HashMap;
import java.util.Map;

//simple Java stop watch
//records named events with their lap times and logs averages in reports
public class StopWatch {

	private long startMillis=0;
	private long lapStartNanos=0; 
	private HashMap timings = new HashMap();
	
	public StopWatch(){
		reset();
		restartLap();
	}
	
	
	/**
	 * Truncates toward zero to one decimal: 1.27 gives 1.2 and -1.27 gives -1.2.
	 */
	public double roundTenth(double d) {
		return (long)(d * 10.0) / 10.0;
	}
	
	public void reset(){
		startMillis = System.currentTimeMillis();
	}
	
	public void report(LogOutput logfile, String eventName) {
		//report events averaging at least 0.5ms, without detailed event log
		report(logfile, eventName, 0.5f, false);
	}
	
    /**
     * Handles entries in descending totalMs order, one per pass. Each entry's average counts
     * toward the total even below the threshold, and every entry is reset afterwards.
     */
    public void report(LogOutput logfile, String eventName, float minOnlyThisResult, boolean detailedEventLog) {
    	String description = "";
        
        double totalTime = 0;
    	
    	//repeatedly take the entry with the highest total time
		int i,j;
		Object[] mapKeys = timings.entrySet().toArray();
		Object entry = null;
		Timing timing = null;
		for (i=0 ; i<mapKeys.length ; i++){
			// Starting at -1 means even an entry with a zero total is picked, so maxIndex is
			// always valid.
			double maxTotalMs = -1;
			int maxIndex = -1;
			for (j=0 ; j<mapKeys.length ; j++){
				if (mapKeys[j] == null) continue;
				double totalMs = ((Timing)( ((Map.Entry)mapKeys[j]).getValue()) ).totalMs;
				if (totalMs > maxTotalMs) {
					maxTotalMs = totalMs;
					maxIndex = j;
				}
			}
			
	    	entry = mapKeys[maxIndex];
			timing = (Timing) ( ((Map.Entry)entry).getValue() );
			if (timing.count > 0) {
		    	// This turns sum into a per-event average using integer division: a sum of 9 over
		    	// 3 events gives 3.
		    	timing.sum /= timing.count;
				timing.averageMs = roundTenth(timing.totalMs / timing.count);
				
				//calculate and write total
				totalTime += timing.averageMs;
				

				//add only events at or above the threshold
				if (timing.averageMs >= minOnlyThisResult) {
					String entryKey = (String)( ((Map.Entry)entry).getKey() );
					if (detailedEventLog) {
						//remove info in () from name
						int openBracket = entryKey.indexOf("("); 
						// This also cuts the character before the bracket, so "draw (x)" becomes
						// "draw". A bracket at index 0 leaves the name unchanged.
						if (openBracket>0) entryKey = entryKey.substring(0, openBracket-1).trim();
						
						if (timing.sum > 1)
							description += timing.averageMs + " " + entryKey + ", ";
						else
							description += timing.averageMs + "ms " + entryKey + ", ";
					}
					else
						logfile.log(1, "StopWatch AVG " + timing.averageMs + "ms FOR " + timing.sum + " " + entryKey + " AT " + timing.count + " times." );

				}
			}
			
			//reset for next report
			timing.count = 0;
			timing.totalMs = 0.0;
			timing.sum = 0;
			
			mapKeys[maxIndex] = null;
		}
		
		if (detailedEventLog) 
			logfile.log(1, "StopWatch " + roundTenth(totalTime) + ": " + description);
		else 
			logfile.log(1, "StopWatch TOTAL " + roundTenth(totalTime) + "ms for " + eventName);
        
    }
	
	/**
	 * Adds the time since the previous record or restartLap. Each call ends one lap and starts the
	 * next.
	 */
	public void record(String eventName, int sum) {
		Timing timing = null;
		if (timings.containsKey(eventName)){
			timing = (Timing)timings.get(eventName);
		}
		else {
			timing = new Timing(this);
			timings.put(eventName, timing);
		}
		
		++timing.count; //always one event for +1
		timing.sum += sum; //use this for final count (so if you have 3 products and +1 event, its 3 products)
		timing.totalMs += takeLap();
	}
	
    /**
     * Wall-clock time since reset, separate from the nanoTime laps.
     */
    public long elapsedMillis() {
        return System.currentTimeMillis() - startMillis;
    }

    public double takeLap() {
        double lapMs = (System.nanoTime() - lapStartNanos) / 1000000.0;
        restartLap();
        return lapMs;
    }

    public void restartLap() {
        lapStartNanos = System.nanoTime();
    }
}
