/*
 * Link label on the about panel with a wrap width of 32. Tapping it opens the credits URL from the
 * string resources through GameView.openUrl.
 */
package com.pelmera.game;

import com.pelmera.princess_demo.R;
import com.pelmera.tools.GuiTextBox;

class CreditsLinkButton extends GuiTextBox {
	final GameView activity; // reference to enclosing Activity class
	
	CreditsLinkButton(GameView parentUi) {
		super(GameView.logger, parentUi.phoneAbilities, 512.0f, parentUi.fontRenderer, false, parentUi.backgroundLayer, parentUi.aboutPanel, 0.1f, 0.1f, 7.8f, 1.8f, 0.5f, 0.6f, true);
		activity = parentUi;
		this.setWrapWidth(32);
		this.addLine(parentUi.getResources().getString(R.string.credits_link_text));
	}
	
	@Override
	public void onAdvance() { activity.openUrl(activity.getResources().getString(R.string.credits_link_url)); }
}
