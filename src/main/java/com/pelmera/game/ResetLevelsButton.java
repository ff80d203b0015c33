/*
 * Settings button that asks for repeated taps before wiping level progress. It counts the taps in
 * the shared GameView.hintCounter.
 */
package com.pelmera.game;

import com.pelmera.princess_demo.R;
import com.pelmera.tools.GuiTextBox;

class ResetLevelsButton extends GuiTextBox {
	final GameView activity; // reference to enclosing Activity class
	
	ResetLevelsButton(GameView parentUi) {
		super(GameView.logger, parentUi.phoneAbilities, 512.0f, parentUi.fontRenderer, true, parentUi.backgroundLayer, parentUi.settingsPanel, 0.1f, GameView.layoutY, 7.8f, 1.0f, 0.5f, 0.6f, true);
		activity = parentUi;
		this.setWrapWidth(35);
		this.addLines(parentUi.getResources().getStringArray(R.array.button_label_reset_levels));
	}
	
	@Override
	public void onAdvance() { 
		activity.hintCounter++;
		// With three label lines, the fourth tap resets progress through mapView, drops mapView,
		// plays the reset sound and zeroes the counter.
		if(activity.hintCounter == getLineCount() + 1) {
			activity.mapView.resetProgress();
			activity.mapView = null;
			activity.mediaManager.playSound(activity.getResources().getString(R.string.sound_map_reset_all));
			activity.hintCounter = 0;
		}
	}
}
