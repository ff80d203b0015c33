/*
 * A learn-panel button for one tutorial lesson. Pressing it selects that tutorial on the map and
 * snaps the camera to (0, 0).
 */
package com.pelmera.game;

import com.pelmera.princess_demo.R;
import com.pelmera.tools.GuiTextBox;

class LevelButton extends GuiTextBox {

	final GameView activity;
	int level = 0;
	
	LevelButton(GameView activity, int level) {
		// The y position drops by 1.1 per level, so level 0 sits at 9.2 and level 2 at 7.0. The
		// label resource id is offset by the level as well.
		super(GameView.logger, activity.phoneAbilities, 512, activity.fontRenderer, true, activity.backgroundLayer, activity.learnPanel, 0.1f, 9.2f - level * 1.1f, 7.8f, 1, 0.5f, 0.6f, true);
		this.activity = activity;
		addLine(activity.getResources().getString(R.string.button_label_learn_lesson0 + level));
		this.level = level;
	}

	@Override
	public void onAdvance() {
		activity.mapView.playTutorialLevel(level);
		activity.cameraController.snapTo(0, 0);
	}
}
