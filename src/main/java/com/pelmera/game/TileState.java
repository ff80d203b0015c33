/*
 * Per-cell tile state: startState is kept from load, while state, enabled and fixed change during
 * play and are rebuilt by reset or restore. The copy constructor takes all four from another tile
 * but uses a new column and row.
 */
package com.pelmera.game;

public class TileState
{
	int		col;
	int		row;
	// lifecycle
	int		startState;		// state when level is loaded
	// status
	boolean	enabled;			// tile can or cannot be toggled
	int		state;
	boolean	fixed;

	TileState(int col, int row, int startState)
	{
		this.col = col;
		this.row = row;
		this.startState = startState;
		reset();
	}

	TileState(int col, int row, TileState copySrc)
	{
		this.col = col;
		this.row = row;
		this.startState = copySrc.startState;
		this.enabled = copySrc.enabled;
		this.state = copySrc.state;
		this.fixed = copySrc.fixed;
	}

	void reset()
	{
		enabled = true;
		state = -99;
		fixed = false;
	}

	boolean isActive(boolean podestActive)
	{
		// States of -1 or below, including the reset value -99, count as active only when
		// podestActive is false.
		if (state <= -1)
		{
			return (!podestActive);
		}
		return podestActive;
	}

	void restore(boolean podestActive)
	{
		if (podestActive)
		{
			// reset to startState
			if (startState > -1)
			{
				state = startState;
				enabled = true;
			}
			else
			{
				state = 0;
				enabled = false;
			}
		}
		else
		{
			// blank level
			state = -1;
			// In blank mode, only tiles whose startState is exactly -1 stay enabled.
			if (startState == -1)
			{
				enabled = true;
			}
			else
			{
				enabled = false;
			}
		}
	}
}
