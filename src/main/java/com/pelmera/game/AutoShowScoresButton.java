package com.pelmera.game;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelmera.princess_demo.R;
import com.pelmera.tools.GuiTextBox;

class AutoShowScoresButton extends GuiTextBox {
	final GameView activity; // reference to enclosing Activity class

	AutoShowScoresButton(GameView parentUi) {
		super(GameView.logger, parentUi.phoneAbilities, 512.0f, parentUi.fontRenderer, true, parentUi.backgroundLayer, parentUi.settingsPanel, 0.1f, GameView.layoutY, 7.8f, 1.0f, 0.5f, 0.6f, true);
		activity = parentUi;
		String colors[] = parentUi.getResources().getStringArray(R.array.button_label_autoshow_submitscores);
		for(int i = 0; i < colors.length; ++i)
			this.addLine(colors[i]);
			
        this.lineIndex = parentUi.autoShowSubmitScores ? 0 : 1;
	}
	
	@Override
	public void onAdvance() {
		activity.autoShowSubmitScores = !activity.autoShowSubmitScores;
		this.lineIndex = activity.autoShowSubmitScores ? 0 : 1;
		this.lineChanged = true;	
		SharedPreferences setPref = activity.activity.getSharedPreferences(GameView.prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = setPref.edit();
		edit.putBoolean("AutoShowSubmitScores", activity.autoShowSubmitScores);
		// commit() writes the preference before it returns, unlike apply().
		edit.commit();
	}
}
