/*
 * A text button on the purchase panel that calls owner.handlePurchase with its action key when
 * advanced.
 */
package com.pelmera.game;

import com.pelmera.tools.GuiTextBox;

class ActionButton extends GuiTextBox
{
  final GameView owner;
  
  String actionKey;
  
  ActionButton(GameView owner, String actionKey, int labelId, float heightIndex)
  {
    // The vertical position is 14.2 - (0.05 + heightIndex) * 4, so heightIndex 1 gives 10.0 and
    // each further step lowers the button by 4 units.
    super(GameView.logger, owner.phoneAbilities, 512, owner.fontRenderer, false, owner.backgroundLayer, owner.purchasePanel, 0.2f, 14.2f-(0.05f+heightIndex)*4.0f, 7.6f, 1.7f, 0.5f, 0.6f, false);
    this.owner = owner;
    
    addLine(owner.getResources().getString(labelId));
    this.actionKey = actionKey;
  }
  
  @Override
  public void onAdvance()
  {
    owner.handlePurchase(actionKey);
  }
}
