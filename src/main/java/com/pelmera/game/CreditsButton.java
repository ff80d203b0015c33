/*
 * Drives the outro text on the story panel as a state machine kept in the game view's outroState
 * field, which other buttons also read and write. Each press acts on the current state. At 1 it
 * opens the full-version page in demo mode, or otherwise shows the credits texts. At 2 it builds
 * the closing text with the medal count, at 3 it opens the credits link and ends the sequence, and
 * at -1 it shows the next rules page. Construction starts on the non-interactive intro text.
 */
package com.pelmera.game;

import com.pelmera.princess_demo.R;
import com.pelmera.tools.RotatingPointEffect;

class CreditsButton extends RotatingPointEffect {

	final GameView activity;
	
	CreditsButton(GameView activity) {
		super(activity.activity, GameView.logger, activity.phoneAbilities, 512, 0.2f, activity.fontRenderer, false, activity.backgroundLayer, activity.storyPanel, 0.1f, 1.8f, 7.8f, 12, 0.5f, 0.6f, true);
		this.activity = activity;
		showIntroText();
	}

	@Override
	public void onAdvance() {
		if (activity.outroState == 1) {
			if (GameView.demoMode) {
				activity.openUrl(activity.getResources().getString(R.string.market_full_link_url));
				activity.outroState = 0;
			} else {
				activity.outroButton.startAnimation(activity.getResources().getString(R.string.button_credits_texts));
				activity.outroState = 2;
			}
		} else if (activity.outroState == 2) {
			// Without a map the count stays at 9999, which is above zero, so the medals-needed
			// sentence is chosen.
			int requiredMedals = 9999;

			if (activity.mapView != null) {
				requiredMedals = activity.mapView.getRequiredMedals();
			}

			String outroText = activity.getResources().getString(R.string.credits_outro_text);
			outroText += "\n\n\n\n";
			outroText += activity.getResources().getString(R.string.credits_link_text);
			outroText += "\n\n\n\n";

			if (requiredMedals > 0) {
				outroText += activity.getResources().getString(R.string.credits_medals_needed_start) + " " + requiredMedals + " " + activity.getResources().getString(R.string.credits_medals_needed_end);
			} else {
				outroText += activity.getResources().getString(R.string.credits_medals_completed);
			}

			activity.outroButton.startAnimation(outroText);
			activity.outroState = 3;
			activity.moreLevelsButton.setEnabled(true);
		} else if (activity.outroState == 3) {
			activity.openUrl(activity.getResources().getString(R.string.credits_link_url));
			// The button stops being interactive after opening the link, until showIntroText or
			// another caller re-enables it.
			setInteractive(false);
		
			activity.outroState = 0;
		} else if (activity.outroState == -1) {
			activity.outroButton.startAnimation(activity.getNextRulesText());
		}
		
		// States 1 (outside demo mode) and 2 move on to 2 and 3 and restart the effect; the other
		// branches end at 0 or -1 and skip it.
		if (activity.outroState > 0) {
			activity.startOutroEffect();
		}
	}
	
	public void showIntroText() {
		setWrapWidth(32);
		setText(activity.getResources().getString(R.string.intro_text));
		setInteractive(false);
	}
}
