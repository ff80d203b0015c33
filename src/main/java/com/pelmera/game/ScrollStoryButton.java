/*
 * Leaves or pages the story screen based on the shared outroState and pageIndex fields.
 */
package com.pelmera.game;

import com.pelmera.princess_demo.R;
import com.pelmera.tools.GuiTextBox;

class ScrollStoryButton extends GuiTextBox {

	final GameView activity;
	
	ScrollStoryButton(GameView activity) {
		super(GameView.logger, activity.phoneAbilities, 512, activity.fontRenderer, true, activity.backgroundLayer, activity.storyPanel, 4.9f, 0.1f, 3, 1, 0.5f, 0.6f, true);
		this.activity = activity;
		addLine(activity.getResources().getString(R.string.button_label_scroll_story));
	}

	@Override
	public void onAdvance() {
		// Leaves for page (0, 0) when nothing is running on page 0, after the outro reaches state
		// 3, or at state 1 in demo mode.
		if ((activity.outroState == 0 && activity.pageIndex == 0) || activity.outroState == 3 || (GameView.demoMode && activity.outroState == 1)) {
			activity.outroButton.setInteractive(false);
			activity.cameraController.snapTo(0, 0);
			activity.sendMailButton.setEnabled(false);
			activity.requestBlossomSpawn();
		} else if (activity.outroState == 0 && activity.pageIndex != 0) {
			activity.pageIndex = 0;
			((CreditsButton) activity.outroButton).showIntroText();
			activity.sendMailButton.setEnabled(false);
		} else {
			// Otherwise the press advances the credits button, and the rules sequence at -1 ends
			// once rulesPage is 5.
			activity.outroButton.onAdvance();
			if (activity.outroState == -1 && activity.rulesPage == 5) {
				activity.outroState = 0;
			}
		}
	}
}
