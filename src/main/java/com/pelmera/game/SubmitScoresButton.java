package com.pelmera.game;

import com.pelmera.princess_demo.R;
import com.pelmera.tools.GuiTextBox;

class SubmitScoresButton extends GuiTextBox {

	final GameView activity;
	
	SubmitScoresButton(GameView activity) {
		super(GameView.logger, activity.phoneAbilities, 512, activity.fontRenderer, true, activity.backgroundLayer, activity.scoresPanel, 0.4f, 2.6f, 6.7f, 1, 10.5f, 0.6f, true);
		this.activity = activity;
		addLine(activity.getResources().getString(R.string.button_label_submit_scores));
	}

	@Override
	public void onAdvance() {
		// mapView must be non-null here. updateScoreCode() also stores the code as lastScoreCode, which
		// hasScoreCodeChanged later compares against.
		activity.openUrl(activity.getResources().getString(R.string.pelmera_highscores_pna_url) + "&h=" + activity.mapView.updateScoreCode(activity.getManifestVersionCode()));
	}
}
