package com.pelmera.game;

import com.pelmera.princess_demo.R;
import com.pelmera.tools.GuiTextBox;

class ScrollMainSettingsButton extends GuiTextBox {

	final GameView activity;
	
	ScrollMainSettingsButton(GameView activity) {
		super(GameView.logger, activity.phoneAbilities, 512, activity.fontRenderer, true, activity.backgroundLayer, activity.mainPanel, activity.scrollMinY, activity.scrollStartY, activity.scrollMaxY, 1, 0.5f, 0.6f, true);
		this.activity = activity;
		addLine(activity.getResources().getString(R.string.button_label_scroll_main_settings));
	}

	@Override
	public void onAdvance() {
		// Targets the settings page, -1.135 cells down, as the menu key does; repeated presses
		// stay there.
		activity.cameraController.setTarget(0, -1.135f);
	}
}
