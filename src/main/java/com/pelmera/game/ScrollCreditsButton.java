package com.pelmera.game;

import com.pelmera.princess_demo.R;
import com.pelmera.tools.GuiTextBox;

class ScrollCreditsButton extends GuiTextBox {
	final GameView activity; // reference to enclosing Activity class
	
	ScrollCreditsButton(GameView parentUi) {
		super(GameView.logger, parentUi.phoneAbilities, 512.0f, parentUi.fontRenderer, true, parentUi.backgroundLayer, parentUi.mainPanel, 6.0f, parentUi.rowSpacing, 1.9f, 1.0f, 0.5f, 0.6f, true);
		activity = parentUi;
		this.addLine(parentUi.getResources().getString(R.string.button_label_scroll_credits));
	}
	
	@Override
	public void onAdvance() {
		// Targets the about page below the main screen, -2.135 cells down; repeated taps stay there.
		activity.cameraController.setTarget(0.0f, -2.135f);
	}
}
