/*
 * A talking character for text dialogs: it builds on RotatingPointEffect's line-by-line text
 * display, shows a sprite and plays voice clips through the shared MediaManager. speakSentence
 * starts a text animation along with a random clip from a string-array resource. Each later
 * advance either hides the speaker or plays a clip chosen by the length of the line now shown.
 */
package com.pelmera.game;

import android.content.Context;

import com.pelmera.princess_demo.R;
import com.pelmera.tools.FontAtlas;
import com.pelmera.tools.GuiBase;
import com.pelmera.tools.GuiMeshBatch;
import com.pelmera.tools.LogOutput;
import com.pelmera.tools.MediaManager;
import com.pelmera.tools.PhoneAbilities;
import com.pelmera.tools.RotatingPointEffect;

public class CanarySpeaker extends RotatingPointEffect
{
	// MEMBERS
	private boolean	hideOnAdvance	= false;
	private MediaManager	speechOutput		= null;
	// METHODS

	CanarySpeaker(boolean hideOnAdvance, MediaManager speechOutput, Context c, LogOutput logger, PhoneAbilities phoneAbilities,
			float atlasBaseSize, float smoothing, FontAtlas fontAtlas, boolean isCenter, GuiMeshBatch renderQueue, GuiBase parent, float left, float bottom,
			float width, float height, float depth, float alpha)
	{
		super(c, logger, phoneAbilities, atlasBaseSize, smoothing, fontAtlas, isCenter, renderQueue, parent, left, bottom, width, height, depth, alpha, true);
		setWrapWidth(25);
		loadSprite("sproxel_herr_von_achenwall.cko", 2.0f);
		this.hideOnAdvance = hideOnAdvance;
		this.speechOutput = speechOutput;
	}

	private void playRandomLine(int resId)
	{
		String[] phrases = context.getResources().getStringArray(resId);
		// Math.random() stays below 1, so r runs from 0 to length - 1; with three phrases, a draw
		// of 0.7 gives index 2.
		int r = (int) (Math.random() * phrases.length);
		speechOutput.playSound(phrases[r]);
	}

	@Override
	public void onAdvance()
	{
		super.onAdvance();
		// Unless hideOnAdvance is set, every advance picks and plays a sentence sound by the current
		// line's word count.
		if (hideOnAdvance)
		{
			hide();
		}
		else
		{
			playSentenceSound();
		}
	}

	public void speakSentence(String t, int resource)
	{
		super.startAnimation(t);
		playRandomLine(resource);
	}

	public void playSentenceSound()
	{
		// pick the sentence sound by number of words
		int mode = 0;
		// Newlines count as spaces so that a wrapped line is counted by its words. The count picks
		// one of seven clips, from index 6 for the shortest lines down to index 0, which keeps
		// mode's initial value for 22 words or more; for example, 15 words gives index 4.
		int wordCount = ((String) lines.elementAt(lineIndex)).replace('\n', ' ').split(" ").length;
		if (wordCount < 12)
		{ // at most 11
			mode = 6; // 6 = at most 11 words
		}
		else if (wordCount < 14)
		{ // at most 13
			mode = 5;
		}
		else if (wordCount < 16)
		{ // at most 15
			mode = 4;
		}
		else if (wordCount < 18)
		{ // at most 17
			mode = 3;
		}
		else if (wordCount < 20)
		{ // at most 19
			mode = 2;
		}
		else if (wordCount < 22)
		{ // at most 21
			mode = 1;
		}
		String[] phrases = context.getResources().getStringArray(R.array.sound_canary_speech_sentence);
		speechOutput.playSound(phrases[mode]);
		log.log(2, "Playing Canaray Sentence " + mode + " from " + wordCount + " words: " +
				phrases[mode]);
	}
}
