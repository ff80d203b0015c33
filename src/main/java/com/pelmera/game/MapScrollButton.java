package com.pelmera.game;

import android.view.KeyEvent;

import com.pelmera.princess_demo.R;
import com.pelmera.tools.GuiTextBox;

/**
 * Map-panel button that leaves the level for the map, as the back key does in a level.
 */
class MapScrollButton extends GuiTextBox {
	final GameView activity;

	MapScrollButton(GameView activity) {
		super(GameView.logger, activity.phoneAbilities, 512, activity.fontRenderer, true, activity.backgroundLayer, activity.mapPanel, 0.1f, 0.1f, 1.55f, 1, 10.5f, 0.6f, true);
		this.activity = activity;
		addLine(activity.getResources().getString(R.string.button_label_map));
	}

	@Override
	public void onAdvance() {
		if (activity.levelView != null)
			activity.levelView.handleKey(KeyEvent.KEYCODE_BACK);
	}
}
