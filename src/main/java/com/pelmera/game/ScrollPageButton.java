package com.pelmera.game;

import com.pelmera.tools.GuiTextBox;

class ScrollPageButton extends GuiTextBox {

	final GameView activity;
	
	/**
	 * The caller supplies position, width, layout and label resource. Every instance moves the
	 * camera to (1, 0).
	 */
	ScrollPageButton(GameView activity, float posX, float posY, float width, float layoutX, int resourceId) {
		super(GameView.logger, activity.phoneAbilities, 512, activity.fontRenderer, true, activity.backgroundLayer, activity.mainPanel, posX, posY, width, layoutX, 0.5f, 0.6f, true);
		this.activity = activity;
		addLine(activity.getResources().getString(resourceId));
	}

	@Override
	public void onAdvance() {
		activity.cameraController.snapTo(1, 0);
	}
}
