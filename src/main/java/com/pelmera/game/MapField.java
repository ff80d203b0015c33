/*
 * Holds one map cell's level data and saved progress, filled in by MapLogic from the map file and
 * shared preferences. Mistakes and hints start at 9999, which getMedal rates lowest. School runs
 * are timed with addTime and are counted in blocks of five ticks that recordSchoolRun adds to the
 * totals.
 */
package com.pelmera.game;

public class MapField {
	final MapLogic parent; // owning MapLogic
	String fieldId;
	int difficulty;
	int variant;
	String mapFileName;
	String musicFileName;
	boolean visible;
	boolean done;
	boolean blocked; // true if no level can be started on this field
	String levelKey; // key suffix under which progress is saved

	int mistakes;
	int hints;
	int pendingTicks;
	float schoolTime;
	int bestSchoolTime;
	int totalSchoolTime;
	int schoolPlays;
	
	MapField(MapLogic uParent, String levelId) {
		parent = uParent;
		variant = 0;
		mistakes = 9999;
		hints = 9999;
		pendingTicks = 0;
		schoolTime = 0.0f;
		bestSchoolTime = 3600;
		totalSchoolTime = 3600;
		schoolPlays = 0;
		fieldId = levelId;
		done = false;
		visible = false;
		blocked = false;
	}
	
	public float addTime(float uAddSeconds) {
		schoolTime += uAddSeconds;
		return schoolTime;
	}
	
	// fewer hint and mistake points give a higher medal index
	public int getMedal() {
		int medal = 2;
		// Hints weigh 3 and mistakes 2. One hint and no mistakes gives 3 points and medal 3, zero
		// points gives medal 5, and 5 to 7 points keep medal 2.
		int pts = hints * 3 + mistakes * 2;
		if(pts > 7) medal = 1;
		else if (pts <= 4) {
			if(pts > 2) medal = 3;
			else if(pts > 0) medal = 4;
			else medal = 5;
		}
		return medal;
	}

	/**
	 * pendingTicks cycles from 1 to 5, because a tick at 5 resets it to 0 before adding one.
	 * recordSchoolRun only records while exactly five ticks are pending.
	 */
	public void tick() {
		if(pendingTicks >= 5)
			this.resetTicks();
		pendingTicks++;
	}

	public void resetTicks() {
		pendingTicks = 0;
	}
	
	public boolean recordSchoolRun() {
		boolean newBestTime = false;
		if(isTickFull()) {
			schoolPlays += pendingTicks;
			totalSchoolTime = (int)(totalSchoolTime + schoolTime);
			if((int)schoolTime < bestSchoolTime) {
				bestSchoolTime = (int)schoolTime;
				newBestTime = true;
			} else
				GameView.logger.log(0, "updated totalSchoolPlays:"+schoolPlays+", totalSchoolTime:"+totalSchoolTime+", currentSchoolModeTime:"+schoolTime+", bestSchoolTime:"+bestSchoolTime);
		}
		return newBestTime;
	}

	public float getSchoolTime() {
		return schoolTime;
	}

	public boolean isSchool() {
		return levelKey.contains("school");
	}
	
	public int getAverageSchoolTime() {
		// The division happens before the multiply: 600 seconds over 10 plays gives 60, then 300.
		return schoolPlays > 0 ? totalSchoolTime / schoolPlays * 5 : 0;
	}
	
	public boolean isTickFull() {
		return pendingTicks == 5;
	}
	
}
