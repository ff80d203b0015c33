/*
 * Loads a text map from the assets into a grid of MapField cells. It then fills each cell from
 * tab-separated data lines and restores its saved progress from shared preferences. computeStats
 * is the common tally behind buildScoreCode and getSummaryText, while populateScene hands done and
 * visible cells to a LevelGeometryManager. The constructor and resetProgress use the same
 * preference keys, each built from a prefix plus the field's levelKey.
 */
package com.pelmera.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Build;

import com.pelmera.tools.LogOutput;
import com.pelmera.tools.Logger;
import com.pelmera.tools.PhoneAbilities;
import com.pelmera.tools.RandomUtil;
import com.pelmera.tools.SproxelManager;
import com.pelmera.tools.SproxelSettings;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public class MapLogic {
	/**
	 * Indexed [x][y], with y 0 as the bottom row; the constructor flips the file's row order to
	 * get this.
	 */
	public MapField[][] grid;
	public int width = 0;
	public int height = 0;
	/**
	 * Holds 99999 until the constructor reaches the data lines and recounts from zero.
	 */
	public int unlockedCount = 99999;
	public int unlockedSchoolCount = 99999;
	/**
	 * Filled from negative difficulties: -1 goes to index 0 and -7 to index 6.
	 */
	public MapField[] specialFields = new MapField[7];
	/**
	 * Filled from difficulties above 9, indexed by the tens digit.
	 */
	public MapField[] bonusFields = new MapField[3];
	
	/**
	 * Any failure is caught and passed to Logger, including a missing asset, a short file or a bad
	 * number. The grid is then left filled only as far as parsing got.
	 */
	MapLogic(LogOutput uLogger, Context context, SproxelManager meshManager, String mapfile) {
		try (InputStream is = context.getAssets().open(mapfile, AssetManager.ACCESS_STREAMING);
				BufferedReader reader = new BufferedReader(new InputStreamReader(is), 4096)) {
			int linesRead = 0;
			
			String line = reader.readLine();
			linesRead++;
			// The first line must be exactly 'princess'.
			if(line.equals("princess") == false)
				throw new Exception("Error: Trying to read 'princess' from first line of "+mapfile+" file, but got: "+line);
			
			// read size
			line = reader.readLine();
			// A size line such as '10x8' gives width 10 and height 8.
			String sizeStr[] = line.split("x");
			int sizeX = Integer.parseInt(sizeStr[0]);
			int sizeY = Integer.parseInt(sizeStr[1]);
			grid = new MapField[sizeX][sizeY];
			width = sizeX;
			height = sizeY;
			for(int y=0; y<height; y++) {
				line = reader.readLine();
				linesRead++;					
				if(line == null)
					throw new Exception("Error: file does not end after last line of fields, or size "+width+"*"+height+"is specified wrong!");
				// Each character is one field id, so an id is always one character here. The first
				// map line in the file becomes the top row, height-1.
				for(int x=0; x<width; x++)
					this.grid[x][height-y-1] = new MapField(this, line.substring(x, x+1));
			}
			
			// read level data
			SharedPreferences prefs = context.getSharedPreferences(GameView.prefsName, Context.MODE_PRIVATE);
			unlockedCount = 0;
			unlockedSchoolCount = 0;
			// Reads data lines until the end of the file, then finishes the grid and returns.
			while(true) {
				line = reader.readLine();
				linesRead++;
				if(line == null) {

					// finish populating fieldinfos
				    for(int x = 0; x < width; x++) 
						for(int y = 0; y < height; y++) {
							// Wasteland (-9) is tested before the negative case, so it is blocked
							// but never filed as a special field.
							if(grid[x][y].difficulty == -9) {
								grid[x][y].blocked = true; //-9 is not accessible, ie. wasteland
							} else if(grid[x][y].difficulty < 0) { //negative is pro field
								specialFields[Math.abs(grid[x][y].difficulty) - 1] = grid[x][y];
								grid[x][y].visible = true; //make this one always visible
							}
							// A cell that no data line named has no levelKey. A '-' cell is then
							// blocked, and any other id is an error.
							if(grid[x][y].levelKey == null) {
								if(grid[x][y].fieldId.compareTo("-") != 0)
									throw new Exception("Error: Could not find mapfield id from x:"+x+"("+(char)x+"), y:"+y+" in list. unknown id: >"+grid[x][y].fieldId+"<. (difficulty:"+grid[x][y].difficulty+")");
								else
									grid[x][y].blocked = true;
							}
							// Visibility spreads one step from each done field; markVisible drops
							// neighbours that fall off the grid.
							if(grid[x][y].done == true) {//neighbours of a finished field become visible
								markVisible(x - 1, y);
								markVisible(x + 1, y);
								markVisible(x, y - 1);
								markVisible(x, y + 1);
							}
						}
					return;
				} else {
					String[] lineSplit = line.split("\t");
					// The columns are id, difficulty, variant and levelKey, then an optional map
					// file and music file. A line with five columns falls to the error branch
					// below.
					if(lineSplit.length == 6 || lineSplit.length == 4) {
						Vector<MapField> fields = findFieldsById(lineSplit[0]);
						if(fields.size() <= 0) {
							throw new Exception("Error on line: "+(++linesRead)+". Could not find mapfield id in map: >"+lineSplit[0]+"<");
						}
						// an id may match several fields, all of them get this line's data
						for(MapField f:fields) {
							f.difficulty = Integer.parseInt(lineSplit[1]);
							f.variant = Integer.parseInt(lineSplit[2]);
							f.levelKey = lineSplit[3];
							// A map-file column of one character or less falls back to the map
							// file chosen by difficulty.
							if(lineSplit.length >= 5 && lineSplit[4].length() > 1)
								f.mapFileName = lineSplit[4];		
							else
								f.mapFileName = mapFileName(f.difficulty, f.variant);	
							meshManager.findSproxel(f.mapFileName);
							if(lineSplit.length >= 6)
								f.musicFileName = lineSplit[5];
							else
								f.musicFileName = musicFileName(f.difficulty, f.variant);

							// restore players game progress from shared preferences
							f.done = prefs.getBoolean("LevelDone_"+f.levelKey, false);
							// An unsaved level defaults to not done, 9999 mistakes and hints (the
							// lowest medal), a best school time of 35999, and no total time or
							// plays.
							f.mistakes = prefs.getInt("Mistakes_"+f.levelKey, 9999); 
							f.hints	= prefs.getInt("Hints_"+f.levelKey, 9999);
							f.bestSchoolTime = prefs.getInt("SBest_"+f.levelKey, 35999);
							f.totalSchoolTime = prefs.getInt("STotal_"+f.levelKey, 0);
							f.schoolPlays = prefs.getInt("SPlays_"+f.levelKey, 0);

							if(!f.done && f.difficulty > -9) { //every field except wasteland counts while not done
								unlockedCount++;
								if(f.variant == 1) //school edition
									unlockedSchoolCount++;
							}
							if(f.difficulty > 9) {
								// Only the units digit stays as the difficulty: 21 becomes
								// difficulty 1 in bonusFields[2].
								int tensval = f.difficulty / 10;
								f.difficulty -= tensval* 10;
								bonusFields[tensval] = f;
							}
							uLogger.log(3, "MapLogic loaded map, fieldid:"+lineSplit[0]+", mistakes:"+f.mistakes+", hints:"+f.hints);
						}
					} else if(lineSplit.length > 1) {
						String lineStr = "";
						for(String lSplit:lineSplit)
							lineStr += lSplit+",";
						throw new Exception("Error on line: "+ (++linesRead) +". Expected to be empty OR have exactly 6 elements! found "+lineSplit.length+" elements: "+lineStr);
					} // else: one line gap in data is ok, means row is still empty
				}
			} //end loop infinitely over available data
		} catch(Exception ex) {
			new Logger("MapLogic::MapLogic()","Error reading "+mapfile+" file. Exception", ex);
		}		    	
	} 
	
	/**
	 * Difficulties 1 to 3 each pick their own map file; any other value, including 0 and
	 * negatives, gets the easy map.
	 */
	public static String mapFileName(int difficulty, int variant) {
		String sproxelFile;
		switch(difficulty) {
		case 1: sproxelFile = "sproxel_map_medium_10x10.cko"; break;
		case 2: sproxelFile = "sproxel_wood_10x10_dark.cko"; break;
		case 3: sproxelFile = "sproxel_map2_very-hard.cko"; break;
		default: sproxelFile = "sproxel_easy_10x10.cko"; break;
		}
		return sproxelFile;
	}
	
	/**
	 * Picks one track through RandomUtil.randomInt over the indexes 0 to length-1.
	 */
	public static String musicFileName(int difficulty, int variant) {
		String musicFile[] = {
				"mdonath_lazy_sundays.ogg", 
				"nurykabe2_buisson.ogg",
				"nurykabe2_cheval_sur_arbre.ogg",
				"nurykabe2_dans_des_cages.ogg",
				"nurykabe3_pains_aux_miels.ogg",
				"nurykabe_bureau_de_poste.ogg",
				"nurykabe_carquasse.ogg",
				"nurykabe_ciel.ogg",
				"nurykabe_elan_bovin.ogg",
				"nurykabe_mateig.ogg",
				"nurykabe_piquets_du_plan.ogg"};
		return musicFile[RandomUtil.randomInt(0,musicFile.length-1)];
	}

	/**
	 * Ids that start with ?, !, @, 0, X or ^ and are longer than one character address one cell.
	 * For example, '?C4' means column C (x 2) and row 4 counted from the bottom, and the map must
	 * hold '?' there. Any other id collects every cell whose id matches it whole.
	 */
	private Vector<MapField> findFieldsById(String id) throws Exception {
		Vector<MapField> result = new Vector<MapField>();
		// a prefix char followed by column letter and row number addresses a single field
		if((id.startsWith("?") || id.startsWith("!") || id.startsWith("@") || id.startsWith("0") || id.startsWith("X") || id.startsWith("^")) && id.length()>1)	{
			int x = id.subSequence(1,2).charAt(0) - 'A';
			int y = Integer.parseInt(id.substring(2));
			if(grid[x][y].fieldId.equals(id.substring(0,1))==false)
				throw new Exception("findMapFieldById from: "+id+" calculated x:"+x+", y:"+y+" (zero based, counted from bottom) but map seems to have different id there:"+grid[x][y].fieldId);
			result.add(grid[x][y]);
		} else {
			for(int x = 0; x < width; x++) 
				for(int y = 0; y < height; y++)
					if(grid[x][y].fieldId.equals(id))
						result.add(grid[x][y]);
		}
		return result;
	}

	/**
	 * Counts every field except blocked ones (wasteland, and '-' fields without a data line). Each
	 * done field adds its column letter, row letter and medal digit to stateCode, bottom row first.
	 * Example: x 2, y 0, medal 4 gives 'CA4'.
	 */
	private MapStats computeStats() {
		MapStats stats = new MapStats(this);
		for(int y = 0; y < height; y++)
			for(int x = 0; x < width; x++) {
				if(!grid[x][y].blocked) {
					stats.levelsTotal++;
					if(grid[x][y].done) {
						int medal = grid[x][y].getMedal();
						stats.levelsDone++;
						stats.medalCounts[medal]++;
						String keyedMedal = ""+(char)(x+'A')+(char)(y+'A');
						stats.stateCode += keyedMedal+medal;
					}
					if(grid[x][y].isSchool()) {
						stats.totalBestTime += grid[x][y].bestSchoolTime;
						stats.totalSchoolTime += grid[x][y].totalSchoolTime;
						stats.totalPlays += grid[x][y].schoolPlays;
					}
				}
			}
		// The totals follow all medal entries, for example 'zsb120zst900zsp10'.
		stats.stateCode += "zsb"+stats.totalBestTime+"zst"+stats.totalSchoolTime+"zsp"+stats.totalPlays; 
		return stats;
	}

	/**
	 * Ignores coordinates off the grid, so edge cells can pass all four neighbours.
	 */
	private void markVisible(int x, int y) {
		if(x >= 0 && y >= 0 && x < width && y < height){
			this.grid[x][y].visible = true;
		}
	}

	/**
	 * Counts done, non-wasteland fields that used any hint or made any mistake. Fields that were
	 * never done are skipped despite their 9999 defaults.
	 */
	public int countImperfectLevels() {
		int count = 0;
		for(int y=0; y<height; y++)
			for(int x=0; x<width; x++)  {
				if(grid[x][y].difficulty > -9) { //-9 means ignore
					if(grid[x][y].done && (grid[x][y].hints > 0 || grid[x][y].mistakes > 0))
						count++;
				}
			}
		return count;
	}

	public String buildScoreCode(String customName) {
		final int maxNameLen = 20;
		String modelName = Build.MODEL.trim();
		// Model names longer than 20 characters are cut to 20 and trimmed again.
		if(modelName.length() > maxNameLen) modelName = modelName.substring(0,maxNameLen).trim();
		// format: "pna[name](device model{android version)"
		String name = "pna["+customName+"]("+modelName+"{"+PhoneAbilities.getAndroidVersion()+")";
		MapStats stats = computeStats();
		String code = name+stats.stateCode;
		// Appends each medal index from 0 to 5 with its count; for example, two medal-3 fields add
		// 'zz32'.
		for(int x=0; x<6; x++)
			code += "zz"+x+stats.medalCounts[x];
		return RandomUtil.encode(code);
	}

	/**
	 * In memory only done is cleared. The default done, mistakes and hints values are written to
	 * preferences for every cell. The in-memory mistakes, hints, visibility and school values stay
	 * as they are.
	 */
	public void resetProgress(Context context) {
		// reset all levels
		SharedPreferences prefs = context.getSharedPreferences(GameView.prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		for(int y = 0; y < height; y++)
			for(int x = 0; x < width; x++) {
				grid[x][y].done = false;
				edit.putBoolean("LevelDone_"+grid[x][y].levelKey, false);
				edit.putInt("Mistakes_"+grid[x][y].levelKey, 9999);
				edit.putInt("Hints_"+grid[x][y].levelKey, 9999);
			}
		edit.commit();
	}	
	
	/**
	 * col1 and row1 are exclusive. Fields are placed relative to col0 and row0, minus rowsMerged
	 * rows. Visible wasteland is added only when decoVisible is set, while done fields are always
	 * added.
	 */
	public void populateScene(LevelGeometryManager lgmanager, boolean decoVisible, int col0, int col1, int row0, int row1, int rowsMerged) {
		// minFields is a third of the window: a 10 by 10 window gives 33.
		int fieldCount = 0, minFields = ((col1 - col0) * (row1 - row0)) / 3;
		for(int y = row1 - 1; y >= row0; y--)
			for(int x = col0; x < col1; x++) {
				if (decoVisible && grid[x][y].difficulty == -9 && grid[x][y].visible == true) {
					SproxelSettings nuSetts = new SproxelSettings(grid[x][y].fieldId);
					nuSetts.tag = grid[x][y].mapFileName;
					// Only the '#' id keeps the default mode; every other visible wasteland id
					// uses MODE_SWAP.
					if(!grid[x][y].fieldId.equals("#"))
						nuSetts.mode = SproxelSettings.MODE_SWAP;
					lgmanager.addField(x - col0, y - row0 - rowsMerged, nuSetts);
					fieldCount++;
				}
				if (grid[x][y].done == true) {
					SproxelSettings nuSetts = new SproxelSettings(grid[x][y].fieldId);
					nuSetts.tag = grid[x][y].mapFileName;
					lgmanager.addField(x - col0, y - row0 - rowsMerged, nuSetts);
					fieldCount++;
				}
			}
			
		// The progress speed scales with the fields added beyond minFields: 53 added out of 100
		// with a minimum of 33 gives 20/67, about 0.30. At or below minFields, no speed is set
		// here.
		if(fieldCount > minFields) {
			GameView.logger.log(1, "setSpeedForFullMap decoFieldsAdded:"+fieldCount+", min:"+ minFields + ", all:"+ ((col1 - col0) * (row1 - row0)));
			lgmanager.setProgressSpeed((float) (fieldCount - minFields)/(((col1 - col0) * (row1 - row0)) - minFields));
		}						
	}
	
	public String getSummaryText() {
		MapStats stats = computeStats();
		// Medals 4 and 5 count as gold and 2 and 3 as silver; medals 0 and 1 are left out.
		int gold = stats.medalCounts[4] + stats.medalCounts[5];
		int silver = stats.medalCounts[2] + stats.medalCounts[3];
		String result = "Levels completed: "+stats.levelsDone+"/"+stats.levelsTotal;
		result += "\nGold: "+gold+" Silver: "+silver;
		result += "\nSchool Best-Time: "+RandomUtil.formatTime(stats.totalBestTime, true);
		result += "\nSchool Total-Time: "+RandomUtil.formatTime(stats.totalSchoolTime, true);
		result += "\nSchool Plays: "+stats.totalPlays;
		return result;
	}
}
