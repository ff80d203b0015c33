/*
 * Running totals that MapLogic.computeStats fills in one pass over the grid; medalCounts has one
 * slot for each medal index 0 to 5.
 */
package com.pelmera.game;

class MapStats {
	final MapLogic parent; // owning MapLogic
	int levelsDone;
	int levelsTotal;
	int totalPlays;
	int totalBestTime;
	int totalSchoolTime;
	int[] medalCounts;
	String stateCode;
	
	MapStats(MapLogic uParent) {
		parent = uParent;
		levelsDone = 0;
		levelsTotal = 0;
		totalPlays = 0;
		totalBestTime = 0;
		totalSchoolTime = 0;
		medalCounts = new int[6];
		stateCode = "";
	}
}
