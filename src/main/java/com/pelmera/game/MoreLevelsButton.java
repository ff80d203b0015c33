/*
 * A story-panel button that starts disabled. CreditsButton enables it when the closing credits
 * text appears, and pressing it refreshes the purchase state and disables it again.
 */
package com.pelmera.game;

import com.pelmera.princess_demo.R;
import com.pelmera.tools.GuiTextBox;

class MoreLevelsButton extends GuiTextBox {

	final GameView activity;
	
	MoreLevelsButton(GameView activity) {
		super(GameView.logger, activity.phoneAbilities, 512, activity.fontRenderer, true, activity.backgroundLayer, activity.storyPanel, 0.1f, 0.1f, 3f, 1f, 0.5f, 0.6f, true);
		this.activity = activity;
		addLine(activity.getResources().getString(R.string.button_label_more_levels));
		setEnabled(false);
	}

	@Override
	public void onAdvance() {
		// Refreshes the purchase state first, then disables this button.
		activity.updatePurchaseState();
		activity.moreLevelsButton.setEnabled(false);
	}

}
