/*
 * A main-panel text button at row owner.rowSpacing, labelled from button_label_menu, that calls
 * owner.handleBack() when advanced.
 */
package com.pelmera.game;

import com.pelmera.princess_demo.R;
import com.pelmera.tools.GuiTextBox;

class MenuButton extends GuiTextBox
{
  final GameView owner;
  
  MenuButton(GameView owner)
  {
    super(GameView.logger, owner.phoneAbilities, 512, owner.fontRenderer, true, owner.backgroundLayer, owner.mainPanel, 0.1f, owner.rowSpacing, 1.9f, 1.0f, 0.5f, 0.6f, true);
    this.owner = owner;
    
    addLine(owner.getResources().getString(R.string.button_label_menu));
  }
  
  @Override
  public void onAdvance()
  {
    owner.handleBack();
  }
}
