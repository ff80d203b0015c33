/*
 * A settings-panel button that cycles through sound-level labels from a string array. The selected
 * line index sets the media manager's master volume as a fraction of the last index, and the index
 * is saved under SoundVolume.
 */
package com.pelmera.game;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelmera.princess_demo.R;
import com.pelmera.tools.GuiTextBox;

class SoundVolumeButton extends GuiTextBox {

	final GameView activity;
	
	SoundVolumeButton(GameView activity) {
		super(GameView.logger, activity.phoneAbilities, 512, activity.fontRenderer, true, activity.backgroundLayer, activity.settingsPanel, 0.1f, GameView.layoutY, 7.8f, 1, 0.5f, 0.6f, true);
		this.activity = activity;
		
		String[] optionLabels = activity.getResources().getStringArray(R.array.button_label_sound_settings_texts);
		for (int i = 0; i < optionLabels.length; ++i) {
			addLine(optionLabels[i]);
		}
		// When nothing is saved, the last line (full volume) is used. Example: with last index 3,
		// a saved index of 1 gives a volume of 1/3.
		lineIndex = activity.activity.getSharedPreferences(GameView.prefsName, Context.MODE_PRIVATE).getInt("SoundVolume", optionLabels.length - 1);
		activity.mediaManager.setMasterVolume((float) (lineIndex) / getLastIndex());
	}
	
	@Override
	public void onAdvance() {
		lineChanged = true;
		activity.mediaManager.setMasterVolume((float) (lineIndex) / getLastIndex());

		SharedPreferences.Editor editor = activity.activity.getSharedPreferences(GameView.prefsName, Context.MODE_PRIVATE).edit();
		editor.putInt("SoundVolume", lineIndex);
		editor.commit();
	}
}
