/*
 * A map-panel button that makes the level view perform one solving step per press. Once the level
 * reports done, the map panel is told to skip its parent.
 */
package com.pelmera.game;

import com.pelmera.princess_demo.R;
import com.pelmera.tools.GuiTextBox;

class SolveButton extends GuiTextBox {

	final GameView activity;
	
	SolveButton(GameView activity) {
		super(GameView.logger, activity.phoneAbilities, 512, activity.fontRenderer, true, activity.backgroundLayer, activity.mapPanel, 3.3f, 0.1f, 1.4f, 1, 10.5f, 0.6f, true);
		this.activity = activity;
		addLine(activity.getResources().getString(R.string.button_label_solve));
	}

	@Override
	public void onAdvance() {
		activity.levelView.solveOneStep();
		if (activity.levelView.isDone()) {
			activity.mapPanel.setSkipParent(true);
		}
	}
}
