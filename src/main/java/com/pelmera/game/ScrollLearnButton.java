/*
 * A learn-panel button that returns the camera to page (0, 0) and requests a blossom spawn. The
 * settings-alt and settings-bottom buttons do the same from other panels.
 */
package com.pelmera.game;

import com.pelmera.princess_demo.R;
import com.pelmera.tools.GuiTextBox;

class ScrollLearnButton extends GuiTextBox {

	final GameView activity;
	
	ScrollLearnButton(GameView activity) {
		super(GameView.logger, activity.phoneAbilities, 512, activity.fontRenderer, true, activity.backgroundLayer, activity.learnPanel, 4.9f, 0.1f, 3, 1, 0.5f, 0.6f, true);
		this.activity = activity;
		addLine(activity.getResources().getString(R.string.button_label_scroll_learn));
	}

	@Override
	public void onAdvance() {
		activity.cameraController.snapTo(0, 0);
		activity.requestBlossomSpawn();
	}
}
