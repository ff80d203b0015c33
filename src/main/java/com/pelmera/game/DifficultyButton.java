/*
 * Settings button whose selected line is the difficulty mode. The constructor restores the saved
 * DifficultyMode index, defaulting to GameView.stateIdle, and copies it into the static
 * GameView.defaultState. Each advance flags the line as changed, saves the current lineIndex under
 * the same key and updates defaultState again.
 */
package com.pelmera.game;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelmera.princess_demo.R;
import com.pelmera.tools.GuiTextBox;

class DifficultyButton extends GuiTextBox {
	final GameView activity; // reference to enclosing Activity class
	
	DifficultyButton(GameView parentUi) {
		super(GameView.logger, parentUi.phoneAbilities, 512.0f, parentUi.fontRenderer, true, parentUi.backgroundLayer, parentUi.settingsPanel, 0.1f, GameView.layoutY, 7.8f, 1.0f, 0.5f, 0.6f, true);
		activity = parentUi;
		String colors[] = parentUi.getResources().getStringArray(R.array.button_label_difficulty_mode_texts);
		for(int i = 0; i < colors.length; ++i)
			this.addLine(colors[i]);
			
		SharedPreferences setPref = activity.activity.getSharedPreferences(GameView.prefsName, Context.MODE_PRIVATE);
        this.lineIndex = setPref.getInt("DifficultyMode", GameView.stateIdle);
        GameView.defaultState = this.lineIndex;
	}
	
	@Override
	public void onAdvance() {
		this.lineChanged = true;
		
		SharedPreferences setPref = activity.activity.getSharedPreferences(GameView.prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = setPref.edit();
		edit.putInt("DifficultyMode", this.lineIndex);
		edit.commit();
		
		GameView.defaultState = this.lineIndex;
	}
}
