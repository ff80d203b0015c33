package com.pelmera.game;

import com.pelmera.tools.GuiTextBox;

class ScrollPageButton extends GuiTextBox {

	final GameView activity;
	
	/**
	 * The caller supplies position, size and label resource. Every instance moves the
	 * camera to (1, 0).
	 */
	ScrollPageButton(GameView activity, float posX, float posY, float width, float height, int resourceId) {
		super(GameView.logger, activity.phoneAbilities, 512, activity.fontRenderer, true, activity.backgroundLayer, activity.mainPanel, posX, posY, width, height, 0.5f, 0.6f, true);
		this.activity = activity;
		addLine(activity.getResources().getString(resourceId));
	}

	@Override
	public void onAdvance() {
		activity.cameraController.snapTo(1, 0);
	}
}
