/*
 * A root-level button, forced visible, that snaps the camera to page (0, 1) and may start the
 * intro music stream.
 */
package com.pelmera.game;

import android.content.Context;

import com.pelmera.princess_demo.R;
import com.pelmera.tools.GuiTextBox;

class ScrollLogoButton extends GuiTextBox {
	
	final GameView activity;
	
	ScrollLogoButton(GameView activity) {
		super(GameView.logger, activity.phoneAbilities, 512, activity.fontRenderer, true, activity.backgroundLayer, activity.guiRoot, 0.8f, 23.429998f, 3f, 1f, 0.5f, 0.6f, true);
		this.activity = activity;
		addLine(activity.getResources().getString(R.string.button_label_scroll_logo));
		setForceVisible(true);
	}

	@Override
	public void onAdvance() {
		activity.cameraController.snapTo(0, 1);
		// Music streams only when the saved MusicVolume is above zero. It defaults to 1 when
		// unset, so the music plays if no setting has been saved.
		if (activity.activity.getSharedPreferences(GameView.prefsName, Context.MODE_PRIVATE).getInt("MusicVolume", 1) > 0) {
			activity.mediaManager.playStreamedMusic("composer_sanshintuning_long-intro.ogg", false, 1f);
		}
	}
}
