/*
 * A settings-panel button at y 13.1 that shares its label with the other settings scroll buttons.
 * Its press returns the camera to (0, 0) and requests a blossom spawn.
 */
package com.pelmera.game;

import com.pelmera.princess_demo.R;
import com.pelmera.tools.GuiTextBox;

class ScrollSettingsBottomButton extends GuiTextBox {

	final GameView activity;
	
	ScrollSettingsBottomButton(GameView activity) {
		super(GameView.logger, activity.phoneAbilities, 512, activity.fontRenderer, true, activity.backgroundLayer, activity.settingsPanel, 4.9f, 13.099999f, 3, 1, 0.5f, 0.6f, true);
		this.activity = activity;
		addLine(activity.getResources().getString(R.string.button_label_scroll_settings));
	}

	@Override
	public void onAdvance() {
		// Same behaviour as ScrollSettingsAltButton, reached from settingsPanel.
		activity.cameraController.snapTo(0, 0);
		activity.requestBlossomSpawn();
	}
}
