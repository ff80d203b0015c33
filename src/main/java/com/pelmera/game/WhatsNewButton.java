/*
 * A root-level button that blinks until the what's-new text has been viewed for the current
 * manifest version. Pressing it shows that text on the story page and records the version.
 */
package com.pelmera.game;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelmera.princess_demo.R;
import com.pelmera.tools.GuiTextBox;

class WhatsNewButton extends GuiTextBox {

	final GameView activity;
	
	WhatsNewButton(GameView activity) {
		super(GameView.logger, activity.phoneAbilities, 512, activity.fontRenderer, true, activity.backgroundLayer, activity.guiRoot, -3.8f, 23.429998f, 3f, 1f, 0.5f, 0.6f, true);
		this.activity = activity;
		addLine(activity.getResources().getString(R.string.button_label_whatsnew));
		
		SharedPreferences prefs = activity.activity.getSharedPreferences(GameView.prefsName, Context.MODE_PRIVATE);
		// The button blinks whenever the stored version differs from the current one, including
		// when nothing has been stored yet.
		String lastShown = prefs.getString("WhatsNewHasBeenShownForVersion", "never");
		String manifestVersion = activity.getManifestVersionCode();
		setBlinking(manifestVersion.compareTo(lastShown) != 0);

	}

	@Override
	public void onAdvance() {
		activity.cameraController.snapTo(0, 1);
		// pageIndex 1 marks a non-intro page, so with outroState 0 the story button's next press
		// restores the intro text instead of leaving.
		activity.pageIndex = 1;
		activity.outroButton.setWrapWidth(34);
		activity.outroButton.setText(activity.getResources().getString(R.string.whats_new_text));
		activity.outroButton.setInteractive(false);
		activity.sendMailButton.setEnabled(true);
		
		SharedPreferences.Editor editor = activity.activity.getSharedPreferences(GameView.prefsName, Context.MODE_PRIVATE).edit();
		editor.putString("WhatsNewHasBeenShownForVersion", activity.getManifestVersionCode());
		editor.commit();
	}
}
