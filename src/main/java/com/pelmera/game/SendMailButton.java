/*
 * A text button whose panel, position and starting enabled state come from the caller. Pressing it
 * opens an email composer through RandomUtil with a fixed recipient, subject and greeting.
 * WhatsNewButton enables it, and the story button disables it again.
 */
package com.pelmera.game;

import com.pelmera.princess_demo.R;
import com.pelmera.tools.GuiBase;
import com.pelmera.tools.GuiTextBox;
import com.pelmera.tools.RandomUtil;

class SendMailButton extends GuiTextBox {

	final GameView activity;
	
	SendMailButton(GameView activity, GuiBase panel, float posX, float posY, boolean enabled) {
		super(GameView.logger, activity.phoneAbilities, 512, activity.fontRenderer, true, activity.backgroundLayer, panel, posX, posY, 3, 1, 0.5f, 0.6f, true);
		this.activity = activity;
		addLine(activity.getResources().getString(R.string.button_label_sendmail));
		setEnabled(enabled);
	}

	@Override
	public void onAdvance() {
		RandomUtil.sendEmail(activity.activity, "Send E-Mail to Example Studio", "feedback@studio.example", "Feedback on Princess Nuriko", "Dear Developer,");
	}

}
