/*
 * Credits text on the about panel with a wrap width of 35. Its onAdvance is empty, so tapping it
 * triggers no action.
 */
package com.pelmera.game;

import com.pelmera.princess_demo.R;
import com.pelmera.tools.GuiTextBox;

class CreditsButton2 extends GuiTextBox {
	final GameView activity; // reference to enclosing Activity class
	
	CreditsButton2(GameView parentUi) {
		super(GameView.logger, parentUi.phoneAbilities, 512.0f, parentUi.fontRenderer, false, parentUi.backgroundLayer, parentUi.aboutPanel, 0.1f, 2.0f, 7.8f, 11.0f, 0.5f, 0.6f, true);
		activity = parentUi;
		this.setWrapWidth(35);
		this.addLine(parentUi.getResources().getString(R.string.button_credits_texts));
	}
	
	@Override
	public void onAdvance() {}
}
