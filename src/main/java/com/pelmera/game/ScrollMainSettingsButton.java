package com.pelmera.game;

import com.pelmera.princess_demo.R;
import com.pelmera.tools.GuiTextBox;

class ScrollMainSettingsButton extends GuiTextBox {

	final GameView activity;
	
	ScrollMainSettingsButton(GameView activity) {
		super(GameView.fontPath, activity.textureSet, 512, activity.fontRenderer, true, activity.backgroundLayer, activity.mainPanel, activity.scrollMinY, activity.scrollStartY, activity.scrollMaxY, 1, 0.5f, 0.6f, true);
		this.activity = activity;
		addLine(activity.getResources().getString(R.string.button_label_scroll_main_settings));
	}

	@Override
	public void onAdvance() {
		// This is a relative step, not a jump. Each press shifts y by -1.135, so repeated presses
		// add up.
		activity.cameraController.scrollBy(0, -1.135f);
	}
}
