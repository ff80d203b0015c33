package com.pelmera.game;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelmera.tools.GuiTextBox;

/**
 * Settings toggle for one display option (BackgroundPatternsVisible, MapDecoVisible or
 * MapMedalsVisible): line 0 is on, line 1 off. A tap stores the option and applies it; the map
 * shows its decorations and medals from its next build.
 */
class DisplayToggleButton extends GuiTextBox {
	final GameView activity;
	final String prefKey;

	DisplayToggleButton(GameView parentUi, String prefKey, int labelsId) {
		super(GameView.logger, parentUi.phoneAbilities, 512.0f, parentUi.fontRenderer, true, parentUi.backgroundLayer, parentUi.settingsPanel, 0.1f, GameView.layoutY, 7.8f, 1.0f, 0.5f, 0.6f, true);
		activity = parentUi;
		this.prefKey = prefKey;
		addLines(parentUi.getResources().getStringArray(labelsId));
		this.lineIndex = isOn() ? 0 : 1;
	}

	private boolean isOn() {
		if (prefKey.equals("BackgroundPatternsVisible"))
			return activity.backgroundPatternsVisible;
		return prefKey.equals("MapDecoVisible") ? GameView.mapDecoVisible : GameView.mapMedalsVisible;
	}

	@Override
	public void onAdvance() {
		// The tap has moved to the next line already: line 0 means on.
		boolean on = lineIndex == 0;
		if (prefKey.equals("BackgroundPatternsVisible")) {
			activity.backgroundPatternsVisible = on;
			activity.updateVisibility();
		} else if (prefKey.equals("MapDecoVisible"))
			GameView.mapDecoVisible = on;
		else
			GameView.mapMedalsVisible = on;
		SharedPreferences.Editor edit = activity.activity.getSharedPreferences(GameView.prefsName, Context.MODE_PRIVATE).edit();
		edit.putBoolean(prefKey, on);
		edit.commit();
	}
}
