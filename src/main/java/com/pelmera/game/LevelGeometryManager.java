/*
 * Splits a level's sproxel fields between two LevelGeometryStorage instances: one holds correct
 * and decorative fields, and the other holds incorrect ones and restarts its reveal on removal.
 * Both use the same centring offset and are drawn together each frame. Both receive the same
 * per-frame growth settings, which setFastSpeed or setProgressSpeed tune.
 */
package com.pelmera.game;

import javax.microedition.khronos.opengles.GL10;

import com.pelmera.tools.LogOutput;
import com.pelmera.tools.Point;
import com.pelmera.tools.PhoneAbilities;
import com.pelmera.tools.SproxelManager;
import com.pelmera.tools.SproxelSettings;

public class LevelGeometryManager
{

	// =================
	// *** MEMBERS ***
	// =================
	private LevelGeometryStorage	normalStorage			= null;
	private LevelGeometryStorage	secondaryStorage		= null;
	private int						MINADVANCE				= 9;
	private int						LARGE_DIVISOR			= 8;

	// =======================
	// *** PUBLIC METHODS ***
	// =======================
	LevelGeometryManager(int wid, int hei, LogOutput logger, PhoneAbilities gfxCaps, SproxelManager geometryFactory)
	{
		// These offsets centre the cell coordinates; for a width of 10, x 0 lands at -4.5 and x 9
		// lands at 4.5.
		float px = ((float) wid / 2.0f) - 0.5f;
		float py = ((float) hei / 2.0f) - 0.5f;
		normalStorage = new LevelGeometryStorage(logger, gfxCaps, geometryFactory, px, py, false);
		secondaryStorage = new LevelGeometryStorage(logger, gfxCaps, geometryFactory, px, py, true);
	}

	public void setFastSpeed()
	{
		// Growth per frame becomes the larger of 1 and a thirtieth of the points still hidden.
		MINADVANCE = 1;
		LARGE_DIVISOR = 30;
	}

	public void setProgressSpeed(float levels_completed)
	{
		// clamp progress to 0..1
		if (levels_completed < 0.0f)
		{
			levels_completed = 0.0f;
		}
		else if (levels_completed > 1.0f)
		{
			levels_completed = 1.0f;
		}
		// More progress gives a larger floor and a smaller divisor, so the level appears faster;
		// at 0.5, MINADVANCE is 9 + 49 = 58 and LARGE_DIVISOR is 8 - 3 = 5.
		MINADVANCE = 9 + ((int) (99.0f * levels_completed));
		LARGE_DIVISOR = 8 - ((int) (6.0f * levels_completed));
		GameView.logger.log(1, "setSpeedForFullMap " + "levels_completed:" + levels_completed + ", " +
				"MINADVANCE:" + MINADVANCE + ", LARGE_DIVISOR:" + LARGE_DIVISOR);
	}

	public synchronized void removeField(int x, int y)
	{
		normalStorage.removeField(x, y);
		secondaryStorage.removeField(x, y);
	}

	/**
	 * Fields added without a correctness flag are queued as correct decoration in the normal
	 * storage.
	 */
	public void addField(int x, int y, SproxelSettings setting)
	{
		normalStorage.queueField(x, y, true, true, setting);
	}

	public void addField(int x, int y, boolean correct, SproxelSettings setting)
	{
		if (correct)
		{
			normalStorage.queueField(x, y, correct, false, setting);
		}
		else
		{
			secondaryStorage.queueField(x, y, correct, false, setting);
		}
	}

	public synchronized boolean draw(GL10 gl)
	{
		// Both storages are drawn before the results are combined, so neither is skipped when the
		// other reports a change.
		boolean changeA = normalStorage.draw(gl, MINADVANCE, LARGE_DIVISOR);
		boolean changeI = secondaryStorage.draw(gl, MINADVANCE, LARGE_DIVISOR);
		return (changeA || changeI);
	}

	public Point getFirstFieldPosition()
	{
		return secondaryStorage.getFirstFieldPosition();
	}

	public boolean hasPendingUpdates()
	{
		return (normalStorage.hasChanged() || secondaryStorage.hasChanged());
	}

	public boolean isComplete()
	{
		return (normalStorage.isFullyDrawn() && secondaryStorage.isFullyDrawn());
	}

	public int getVisibleCount()
	{
		return (normalStorage.getDrawCount() + secondaryStorage.getDrawCount());
	}

	public void markDirty()
	{
		normalStorage.markDirty();
		secondaryStorage.markDirty();
	}

	public void syncDrawCount()
	{
		normalStorage.syncDrawCount();
		secondaryStorage.syncDrawCount();
	}
}
