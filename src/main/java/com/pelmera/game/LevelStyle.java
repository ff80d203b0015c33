/*
 * Loads a per-level style map from an asset file and answers, for each grid cell, which sproxel
 * model and texture to draw for ground and decoration. The constructor reads a header, a grid of
 * one-character style names and, for "nuristyle" files, setting lines. Each distinct character
 * becomes a shared SproxelSettings entry in styles, and styleGrid stores indices into that list.
 * Files without setting lines get styles "X" and "0" to "9" with randomly picked deco files. The
 * two getters read the grid, while extendWidth, setSproxel and transformGrid edit it after
 * loading.
 */
package com.pelmera.game;

import android.content.Context;
import android.content.res.AssetManager;

import com.pelmera.tools.Logger;
import com.pelmera.tools.Point;
import com.pelmera.tools.RandomUtil;
import com.pelmera.tools.SproxelSettings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Vector;

public class LevelStyle {
	/**
	 * Indexed [x][y] with y = 0 as the last grid row of the file. Each value is an index into
	 * styles.
	 */
	private int[][] styleGrid = null;
	/**
	 * Both stay 0 if loading fails, so every later getter call throws its out-of-range exception.
	 */
	public int width = 0, height = 0;
	/**
	 * Holds SproxelSettings objects and is only appended to, so indices stored in styleGrid stay
	 * valid.
	 */
	private Vector styles = new Vector();
	/**
	 * Set after the grid is read: true for any width above 8 or any height of 15 or more.
	 */
	private boolean variant_nuristyle = false; // large level variant using the
												// sand 8x8 sproxels
	private String previewGrass = null,
			completeGrass = null, falseWood = null, correctWood = null;
	
	//deco textures
	private static String[] grassPlantDecos = {
		"animal_chickens",
		"animal_sheep",
		"plant_cornfield",
		"plant_cotton",
		"plant_flowers",
		"plant_sunflowers",
		"plant_tree_yellow",
		"plant_trees_pinked",
		"plant_trees_red",
		"plant_vegetable",
		"plant_vegetable_big",
		"plant_wheat"
	};

	private static String[] tinyHouses = {
		"house_tiny1",
		"house_tiny2",
		"house_tiny3",
		"house_tiny4",
		"house_tiny5",
	};
	
	private static String[] houses7x6 = {
		"house_7x6",
		"house_8x6",
	};
	
	private static String[] houses8x6 = {
		"house_8x6",
		"house_7x6",
	};
	
	private static String[] houses10x9 = {
		"house_10x9",
		"house_10x7",
	};
	
	private static String[] houses10x7 = {
		"house_10x7",
		"house_10x9",
	};
	
	private static String[] houses9x7Small = {
		"house_9x7_small",
		"house_9x7",
	};
	
	private static String[] houses9x7 = {
		"house_9x7",
		"house_9x7_small",
	};
	
	private static String[] grassDecoStonesPond = {
		"stones",
		"animal_pond",
	};
	
	private static String[] toriDecos = {
		"tori_red",
		"tori_white",
	}; 

	//wood deco textures
	private static String[] woodDecoIds = {
		"00",
		"01",
		"02",
		"03",
		"04",
		"01b",
		"01c",
		"05",
		"06",
	};
	
	/**
	 * The ids "00" to "03" appear twice, so they fill eight of the eleven slots pickDecoFile can
	 * draw from.
	 */
	private static String[] sandWoodDecoIds = {
		"00",
		"01",
		"02",
		"03",
		"00",
		"01",
		"02",
		"03",	
		"04",
		"05",
		"06",
	};

	//sand greass deco textures
	private static String[] sandDecoBushes = {
		"bush",
		"grass",
		"cotton",
		"tree",
	};
	
	private static String[] sandDecoFlowersCows = {
		"flowers",
		"cow",
	};
	
	private static String[] sandDecoFlowersCowsAlt = {
		"flowers",
		"cow",
	};
	
	private static String[] sandDecoJurteFlowersCows = {
		"jurte",
		"flowers",
		"cow",
	};
	
	private static String[] sandDecoJurteFlowersCowsAlt = {
		"jurte",
		"flowers",
		"cow",
	};
	
	private static String[] sandDecoJurteFlowerCow = {
		"jurte",
		"flower",
		"cow",
	};
	
	private static String[] sandDecoJurteFlowerCowAlt = {
		"jurte",
		"flower",
		"cow",
	};
	
	private static String[] sandDecoJurteFlower = {
		"jurte",
		"flower",
	};

	private static String[] sandDecoJurteFlowerAlt = {
		"jurte",
		"flower",
	};
	
	private static String[] sandDecoJurteFlowerAltTwo = {
		"jurte",
		"flower",
	};

	private static String[] stoneDecos = {
		"stones",
	};

	private static String[] pondDecos = {
		"plant_flowers",
		"animal_pond",
	};
	
	private static String[] redTreeDecos = {
		"plant_trees_red",
		"plant_trees_pinked",
	};
	
	private static String[] yellowTreeDecos = {
		"plant_tree_yellow",
	};
	
	LevelStyle(Context context, String levelFile, boolean hideDecos) {
		try {
			BufferedReader input = null;
			try {
				// Tries "<levelFile>.style" first. Any exception, including a missing asset, falls
				// back to the bare name in the same folder.
				input = new BufferedReader(new InputStreamReader(
						context.getAssets().open("level/" + levelFile + ".style",
						AssetManager.ACCESS_BUFFER)), 2048);
			} catch (Exception e2) {
				input = new BufferedReader(new InputStreamReader(
						context.getAssets().open("level/" + levelFile,
						AssetManager.ACCESS_BUFFER)), 2048);				
			}

			// first line should say either NURI or NURISTYLE if its a style
			// file
			String line = input.readLine();
			// The match is case-sensitive. An empty file makes line null, and the resulting
			// NullPointerException is caught and logged below.
			boolean nuri = line.equals("nuri");
			boolean nuristyle = line.equals("nuristyle");
			if (nuri || nuristyle) {
				// read grid size and alloc style map
				String dim[] = input.readLine().split("x");
				// A size line such as "10x14" gives a width of 10 and a height of 14. A line
				// without "x" throws, which aborts loading.
				int gridWidth = Integer.parseInt(dim[0]);
				int gridHeight = Integer.parseInt(dim[1]);
				styleGrid = new int[gridWidth][gridHeight];

				// the line read after the last grid row is skipped
				int ypos = gridHeight - 1;
				// The first grid row in the file is the top one, stored at y = height - 1. With a
				// height of 3, rows land at y = 2, 1 and 0.
				while ((line = input.readLine()) != null && ypos >= 0) {
					for (int xpos = 0; xpos < gridWidth; xpos++) {
						// Each character is mapped to a style index, creating the style on first
						// sight, so the first character read becomes style 0. A row shorter than
						// gridWidth throws; extra characters are ignored.
						styleGrid[xpos][ypos] = styleIndex(line.substring(xpos,
								xpos + 1));
					}
					ypos--;
				}

				// line Count correct ?
				if (ypos >= 0) {
					// The count of gridHeight + 2 covers the header line and the size line.
					throw new Exception("File does end to early, expected atleast " +
							(gridHeight + 2) + " lines!");
				} else {
					width = gridWidth;
					height = gridHeight;
					// levels wider than 8 or higher than 14.2 use the
					// sand 8x8 sproxels
					variant_nuristyle = width > 8f || height > 14.2f;
					// For example, 10x14 uses the sand set because its width exceeds 8, 8x14 does
					// not, and 8x15 does.
					if(variant_nuristyle) {
						this.previewGrass = "sproxel_grass_sand_8x8_inner.cko";
						this.completeGrass = "sproxel_grass_sand_8x8_outer.cko";
						this.falseWood = "sproxel_wood_sand_8x8.cko";
						this.correctWood = "sproxel_wood_sand_8x8.cko";
					} else {
						this.previewGrass = "sproxel_grass_10x10_inner.cko";
						this.completeGrass = "sproxel_grass_10x10_outer.cko";
						this.falseWood = "sproxel_wood_10x10_light.cko";
						this.correctWood = "sproxel_wood_10x10_light.cko";				
					}
				}

				// Setting lines are applied in file order. A correct_wood line therefore only
				// affects style lines after it that fall back to correctWood.
				if (nuristyle) {
					// read info lines until eof
					for (line = input.readLine(); line != null; line = input
							.readLine()) {
						String[] param = line.split(",");
						// Lines are split on commas, such as "preview_grass,x.cko" into two
						// fields. Keys are case-insensitive, unknown keys are ignored, and lines
						// with any other field count are skipped.
						if (param.length == 2) {
							// handle the extra line settings
							if (param[0].equalsIgnoreCase("preview_grass")) {
								previewGrass = param[1].trim();
							} else if (param[0]
									.equalsIgnoreCase("complete_grass")) {
								completeGrass = param[1].trim();
							} else if (param[0].equalsIgnoreCase("false_wood")) {
								falseWood = param[1].trim();
							} else if (param[0]
									.equalsIgnoreCase("correct_wood")) {
								correctWood = param[1].trim();
							}
						} else if (param.length == 5 || param.length == 6) {
							// handle the sproxel settings
							int mode = SproxelSettings.MODE_NONE;
							String sproxelFile = null, sproxelTexture = null;
							// Five fields are read as name,sx,sy,file,texture and six as
							// name,sx,sy,mode,file,texture. The five-field form keeps MODE_NONE.
							if (param.length == 5) {
								sproxelFile = param[3].trim();
								sproxelTexture = param[4].trim();
							} else { // format with mode
								sproxelFile = param[4].trim();
								sproxelTexture = param[5].trim();
								// A mode of "random" selects MODE_MIRROR; any other text selects
								// MODE_SWAP.
								mode = param[3].trim().equalsIgnoreCase(
										"random") ? SproxelSettings.MODE_MIRROR
										: SproxelSettings.MODE_SWAP;
							}
							// "random" stores UNSET_VALUE. Any other unparsable text throws
							// NumberFormatException, which ends loading with all later lines
							// unread.
							float sx = param[1].trim().equalsIgnoreCase(
									"random") ? SproxelSettings.UNSET_VALUE
									: Float.valueOf(param[1]);
							float sy = param[2].trim().equalsIgnoreCase(
									"random") ? SproxelSettings.UNSET_VALUE
									: Float.valueOf(param[2]);
							// A file name shorter than three characters, such as "-", takes the
							// current correctWood instead.
							if (sproxelFile.length() < 3) {
								sproxelFile = correctWood;
							}
							// A name that never appears in the grid still gets a style appended,
							// but no cell refers to it.
							configureStyle(param[0], sx, sy, mode,
									sproxelFile, sproxelTexture);
						}
					}
				} else { // not NURIstyle, so load default settings as fallback
					// for levels lacking a style map
					if (hideDecos) {
						// "X" gets no texture, so getDecoSproxel gives its cells random wood
						// decos. Each digit's file is picked once here, so all cells with the same
						// digit share it.
						configureStyle("X", 1, 1, SproxelSettings.MODE_NONE,
								correctWood, null);
						configureStyle("0", 1, 1, SproxelSettings.MODE_NONE,
								correctWood, pickDecoFile("sproxel_grass_deco_", stoneDecos));
						configureStyle("1", 1, 1, SproxelSettings.MODE_NONE,
								correctWood, pickDecoFile("sproxel_grass_deco_", pondDecos));
						configureStyle("2", 1, 1, SproxelSettings.MODE_NONE,
								correctWood, pickDecoFile("sproxel_grass_deco_", pondDecos));
						configureStyle("3", 1, 1, SproxelSettings.MODE_NONE,
								correctWood, pickDecoFile("sproxel_grass_deco_", pondDecos));
						configureStyle("4", 1, 1, SproxelSettings.MODE_NONE,
								correctWood, pickDecoFile("sproxel_grass_deco_", redTreeDecos));
						configureStyle("5", 1, 1, SproxelSettings.MODE_NONE,
								correctWood, pickDecoFile("sproxel_grass_deco_", redTreeDecos));
						configureStyle("6", 1, 1, SproxelSettings.MODE_NONE,
								correctWood, pickDecoFile("sproxel_grass_deco_", yellowTreeDecos));
						configureStyle("7", 1, 1, SproxelSettings.MODE_NONE,
								correctWood, pickDecoFile("sproxel_grass_deco_", yellowTreeDecos));
						configureStyle("8", 1, 1, SproxelSettings.MODE_NONE,
								correctWood, pickDecoFile("sproxel_grass_deco_", yellowTreeDecos));
						configureStyle("9", 1, 1, SproxelSettings.MODE_NONE,
								correctWood, pickDecoFile("sproxel_grass_deco_", yellowTreeDecos));						
					} else if(variant_nuristyle) {
						// load specific sand decos
						configureStyle("X", 1, 1, SproxelSettings.MODE_NONE,
								correctWood, null);
						// Sand-sized deco files are chosen because the grid exceeds the 8-wide or
						// 14-high limit.
						configureStyle("0", 1, 1, SproxelSettings.MODE_NONE,
								correctWood, pickDecoFile("sproxel_grass_sand_8x8_deco_", sandDecoBushes));
						configureStyle("1", 1, 1, SproxelSettings.MODE_NONE,
								correctWood, pickDecoFile("sproxel_grass_sand_8x8_deco_", sandDecoFlowersCows));
						configureStyle("2", 1, 1, SproxelSettings.MODE_NONE,
								correctWood, pickDecoFile("sproxel_grass_sand_8x8_deco_", sandDecoFlowersCowsAlt));
						configureStyle("3", 1, 1, SproxelSettings.MODE_NONE,
								correctWood, pickDecoFile("sproxel_grass_sand_8x8_deco_", sandDecoJurteFlowersCows));
						configureStyle("4", 1, 1, SproxelSettings.MODE_NONE,
								correctWood, pickDecoFile("sproxel_grass_sand_8x8_deco_", sandDecoJurteFlowersCowsAlt));
						configureStyle("5", 1, 1, SproxelSettings.MODE_NONE,
								correctWood, pickDecoFile("sproxel_grass_sand_8x8_deco_", sandDecoJurteFlowerCow));
						configureStyle("6", 1, 1, SproxelSettings.MODE_NONE,
								correctWood, pickDecoFile("sproxel_grass_sand_8x8_deco_", sandDecoJurteFlowerCowAlt));
						configureStyle("7", 1, 1, SproxelSettings.MODE_NONE,
								correctWood, pickDecoFile("sproxel_grass_sand_8x8_deco_", sandDecoJurteFlower));
						configureStyle("8", 1, 1, SproxelSettings.MODE_NONE,
								correctWood, pickDecoFile("sproxel_grass_sand_8x8_deco_", sandDecoJurteFlowerAlt));
						configureStyle("9", 1, 1, SproxelSettings.MODE_NONE,
								correctWood, pickDecoFile("sproxel_grass_sand_8x8_deco_", sandDecoJurteFlowerAltTwo));						
					} else {												
						// load default settings with random decos
						configureStyle("X", 1, 1, SproxelSettings.MODE_NONE,
								correctWood, null);
						// The grass deco sets here include houses; each entry in the chosen set
						// can be picked.
						configureStyle("0", 1, 1, SproxelSettings.MODE_NONE,
								correctWood, pickDecoFile("sproxel_grass_deco_", grassPlantDecos));
						configureStyle("1", 1, 1, SproxelSettings.MODE_NONE,
								correctWood, pickDecoFile("sproxel_grass_deco_", tinyHouses));
						configureStyle("2", 1, 1, SproxelSettings.MODE_NONE,
								correctWood, pickDecoFile("sproxel_grass_deco_", houses7x6));
						configureStyle("3", 1, 1, SproxelSettings.MODE_NONE,
								correctWood, pickDecoFile("sproxel_grass_deco_", houses8x6));
						configureStyle("4", 1, 1, SproxelSettings.MODE_NONE,
								correctWood, pickDecoFile("sproxel_grass_deco_", houses10x9));
						configureStyle("5", 1, 1, SproxelSettings.MODE_NONE,
								correctWood, pickDecoFile("sproxel_grass_deco_", houses10x7));
						configureStyle("6", 1, 1, SproxelSettings.MODE_NONE,
								correctWood, pickDecoFile("sproxel_grass_deco_", houses9x7Small));
						configureStyle("7", 1, 1, SproxelSettings.MODE_NONE,
								correctWood, pickDecoFile("sproxel_grass_deco_", houses9x7));
						configureStyle("8", 1, 1, SproxelSettings.MODE_NONE,
								correctWood, pickDecoFile("sproxel_grass_deco_", grassDecoStonesPond));
						configureStyle("9", 1, 1, SproxelSettings.MODE_NONE,
								correctWood, pickDecoFile("sproxel_grass_deco_", toriDecos));	       					
					}
				}
				// Only reached after a full successful parse.
				input.close();
			} else {
				throw new Exception(
						"Error: Trying to read 'nuri' from first line of file, but got: "
								+ line);
			}
		} catch (Exception e) {
			// Errors are logged and not rethrown, so the object can be left partly loaded with
			// width and height still 0.
			new Logger(
					"LevelStyle::LevelStyle()",
					"Error reading level file at: level/" + levelFile + ". Exception",
					e);
		}
	}

	/**
	 * Finds the style by exact, case-sensitive name with a linear scan, appending a new
	 * SproxelSettings when none matches. The returned index is what styleGrid stores.
	 */
	private int styleIndex(String name) {
		int size = styles.size();
		int idx = -1;
		// The loop stops at the first match, and names are unique since this method is the only
		// place styles are added.
		for (int i = 0; idx < 0 && i < size; i++) {
			if (((SproxelSettings) styles.elementAt(i)).name.equals(name)) {
				idx = i; // found
			}
		}
		if (idx < 0) { // not found, add a new style
			styles.add(new SproxelSettings(name));
			idx = styles.size() - 1;
		}
		return idx;
	}

	/**
	 * Overwrites all five fields on the shared style object, so every cell with that name changes
	 * at once. It returns the index for the caller to store.
	 */
	private int configureStyle(String name, float sx, float sy, int mode,
			String sproxelFile, String sproxelTexture) {
		int idx = styleIndex(name);
		((SproxelSettings) styles.elementAt(idx)).scaleX = sx;
		((SproxelSettings) styles.elementAt(idx)).scaleY = sy;
		((SproxelSettings) styles.elementAt(idx)).mode = mode;
		((SproxelSettings) styles.elementAt(idx)).fileName = sproxelFile;
		((SproxelSettings) styles.elementAt(idx)).texturePath = sproxelTexture;
		return idx;
	}

	/**
	 * Builds prefix + chosen entry + ".cko", for example "sproxel_grass_deco_" + "stones" gives
	 * "sproxel_grass_deco_stones.cko".
	 */
	private String pickDecoFile(String prefix, String[] decoSet) {
		return prefix
				+ decoSet[RandomUtil.randomInt(0, decoSet.length - 1)]
				+ ".cko";
	}

	/**
	 * Decoration lookup for a cell. Cells with style "X" and no texture get a fresh randomized
	 * wood deco on every call; other cells get their shared style object.
	 */
	public SproxelSettings getDecoSproxel(int x, int y) {
		// create sproxel by default
		SproxelSettings sproxel = new SproxelSettings("X");
		// by style map
		if (x < 0 || x >= width || y < 0 || y >= height) {
			throw new RuntimeException("LevelStyle::getDecoSproxelForField() out of range:" +
					x + ", " + y + " [" + width +   
					", " + height + "].");
		}
		// Style "X" with a texture set, for example from a style line, takes the shared-object
		// branch instead.
		if (((SproxelSettings) styles.elementAt(styleGrid[x][y])).texturePath == null &&
				((SproxelSettings) styles.elementAt(styleGrid[x][y])).name.equalsIgnoreCase("X")) {
			if(variant_nuristyle) {
				sproxel.tag = pickDecoFile("sproxel_wood_sand_8x8_deco_",
						sandWoodDecoIds);
			} else {
				sproxel.tag = pickDecoFile("sproxel_wood_deco_",
						woodDecoIds);				
			}
			// random rotation mode(0..3)
			sproxel.mode = (int) (Math.random() * 4.0);

			switch ((int) (Math.random() * 2.0)) {
			case 0:
				sproxel.scaleX = -1;
				break;
			case 1:
				sproxel.scaleX = +1;
				break;
			}
			switch ((int) (Math.random() * 2.0)) {
			case 0:
				sproxel.scaleY = -1;
				break;
			case 1:
				sproxel.scaleY = +1;
				break;
			}
		} else {
			// The returned object is shared by all cells of this style, and its tag is overwritten
			// by later calls. A non-X style with no texture yields a null tag.
			sproxel = (SproxelSettings) styles.elementAt(styleGrid[x][y]);
			sproxel.tag = sproxel.texturePath;
		}
		return sproxel;
	}

	/**
	 * Ground lookup for a cell. It always returns the shared style object, with tag set to a grass
	 * or wood file depending on the flags.
	 */
	public SproxelSettings getGroundSproxel(int x, int y, boolean preview,
			boolean success, boolean grasscompleted) {
		// create sproxel by default
		SproxelSettings sproxel = new SproxelSettings("X");
		// by style map
		if (x < 0 || x >= width || y < 0 || y >= height) {
			throw new RuntimeException("LevelStyle::getGroundSproxelForField() out of range:" +
					x + ", " + y + " [" + width + ", " + height + "].");
		}
		// The instance is shared, so a caller must read tag before the next lookup of the same
		// style.
		sproxel = (SproxelSettings) styles.elementAt(styleGrid[x][y]);
		if (sproxel.fileName == null) {
			if (sproxel.name.equalsIgnoreCase("X")) {
				// The fill is stored on the shared style, so later calls skip it. Any non-X style
				// without a file throws.
				sproxel.fileName = correctWood;
			} else {
				throw new RuntimeException("sproxelFile_correctWood is NULL on non X-Wood!");
			}
		}

		// In preview the tag is grass, switching to complete grass when grasscompleted is set.
		// Otherwise it is falseWood on failure, or the style's own file on success.
		if (preview) {
			if (!grasscompleted) {
				sproxel.tag = previewGrass;
			} else {
				sproxel.tag = completeGrass;
			}
		} else {
			if (!success) {
				sproxel.tag = falseWood;
			} else {
				sproxel.tag = sproxel.fileName;
			}
		}
		return sproxel;
	}

	/**
	 * Adds one empty column on each side. With a width of 8, old columns 0 to 7 move to 1 to 8 of
	 * 10, and columns 0 and 9 stay 0, which is the style of the first character read from the
	 * grid.
	 */
	public void extendWidth() {
		// modify map
		width += 2;
		int[][] newStyleGrid = new int[width][height];
		for (int y = 0; y < height; y++) {
			for (int x = width - 2; x >= 1; x--) {
				newStyleGrid[x][y] = styleGrid[x - 1][y];
			}
		}
		styleGrid = newStyleGrid;
	}

	/**
	 * Points one cell at the named style and reconfigures that style with MODE_SWAP, using
	 * sproxelFile as both file and texture. Other cells sharing the name change too. The style is
	 * mirrored on X when leftRotation is set.
	 */
	public void setSproxel(int x, int y, boolean leftRotation, String styleName, String sproxelFile) {
		float scaleX = leftRotation ? -1.0f : 1.0f;
		float scaleY = 1;
		styleGrid[x][y] = configureStyle(styleName,
				scaleX, scaleY, SproxelSettings.MODE_SWAP, sproxelFile, sproxelFile);

	}

	/**
	 * Rebuilds the grid with the same width and height, moving each cell to where
	 * RandomUtil.transformPoint maps it. That mapping must stay inside width by height, or
	 * indexing throws.
	 */
	public void transformGrid(int rotation, boolean mirX, boolean mirY) {
		int[][] newGrid = new int[width][height];
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				Point p = RandomUtil.transformPoint(new Point(x, y),
						rotation, mirX, mirY, width, height);
				newGrid[p.x][p.y] = styleGrid[x][y];
			}
		}
		styleGrid = newGrid;
	}
}
