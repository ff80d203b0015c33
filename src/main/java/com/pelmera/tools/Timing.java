/*
 * Per-event StopWatch totals: call count, summed quantity, and total and average milliseconds.
 */
package com.pelmera.tools;

class Timing {
	final StopWatch stopWatch;
	Timing(StopWatch stopWatch)
	{
	  this.stopWatch = stopWatch;
	  this.count = 0;
	  this.sum = 0;
	  this.averageMs = 0.0D;
	  this.totalMs = 0.0D;
	}
	
	long count;
	long sum;
	double averageMs;
	double totalMs;
}
