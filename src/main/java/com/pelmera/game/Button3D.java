/*
 * Single-label button on the main panel whose depth, x shift and width come from the caller.
 * Tapping it sets the shared GameView.state to -3.
 */
package com.pelmera.game;

import com.pelmera.princess_demo.R;
import com.pelmera.tools.GuiTextBox;

class Button3D extends GuiTextBox {
	final GameView activity; // reference to enclosing Activity class
	
	Button3D(GameView parentUi, float depth, float offsetX, float width) {
		// The x position is 8.0 plus offsetX.
		super(GameView.logger, parentUi.phoneAbilities, 512.0f, parentUi.fontRenderer, true, parentUi.backgroundLayer, parentUi.mainPanel, 8.0f + offsetX, parentUi.rowSpacing, width, 1.0f, depth, 0.6f, true);
		activity = parentUi;
		this.addLine(parentUi.getResources().getString(R.string.button_label_3d));
	}
	
	@Override
	public void onAdvance() { activity.state = -3; }	
}
