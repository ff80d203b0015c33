package com.pelmera.game;

import com.pelmera.princess_demo.R;
import com.pelmera.tools.GuiTextBox;

class PlacementButton extends GuiTextBox {
	final GameView activity; // reference to enclosing Activity class
	
	PlacementButton(GameView parentUi) {
		super(GameView.logger, parentUi.phoneAbilities, 512.0f, parentUi.fontRenderer, true, parentUi.backgroundLayer, parentUi.mapPanel, 6.35f, 0.1f, 1.55f, 1.0f, 11.0f, 0.6f, false);
		activity = parentUi;
		// The label array needs at least two entries, one line each for indexes 0 and 1.
		this.addLine(parentUi.getResources().getStringArray(R.array.button_label_type)[0]);
		this.addLine(parentUi.getResources().getStringArray(R.array.button_label_type)[1]);
	}
	
	@Override
	public void onAdvance() {
		// Does nothing when no level is open. Otherwise it flips noteMode, flags the level changed,
		// then refreshes the header after the flip.
		if(activity.levelView != null) {
			activity.levelView.changed = true;
			activity.levelView.noteMode = !activity.levelView.noteMode;
			activity.refreshLevelHeader();
			activity.mediaManager.playSound(activity.getResources().getString(R.string.sound_level_placementChanged));	
		}
	}
}
