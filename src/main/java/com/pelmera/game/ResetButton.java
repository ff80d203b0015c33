/*
 * A map-panel text button labelled from button_label_reset; advancing it only calls
 * owner.saveLevelState().
 */
package com.pelmera.game;

import com.pelmera.princess_demo.R;
import com.pelmera.tools.GuiTextBox;

class ResetButton extends GuiTextBox
{
  final GameView owner;
  
  ResetButton(GameView owner)
  {
    super(GameView.logger, owner.phoneAbilities, 512, owner.fontRenderer, true, owner.backgroundLayer, owner.mapPanel, 1.75f, 0.1f, 1.45f, 1.0f, 10.5f, 0.6f, true);
    this.owner = owner;
    
    addLine(owner.getResources().getString(R.string.button_label_reset));
  }
  
  @Override
  public void onAdvance()
  {
    owner.saveLevelState();
  }
}
