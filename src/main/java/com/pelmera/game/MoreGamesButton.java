/*
 * A main-panel text button at x 2.1, on the same row as MenuButton (x 0.1, width 1.9), that opens
 * the market_more_games_url resource through owner.openUrl.
 */
package com.pelmera.game;

import com.pelmera.princess_demo.R;
import com.pelmera.tools.GuiTextBox;

class MoreGamesButton extends GuiTextBox
{
  final GameView owner;
  
  MoreGamesButton(GameView owner)
  {
    super(GameView.logger, owner.phoneAbilities, 512, owner.fontRenderer, true, owner.backgroundLayer, owner.mainPanel, 2.1f, owner.rowSpacing, 3.8f, 1.0f, 0.5f, 0.6f, true);
    this.owner = owner;
  
    addLine(owner.getResources().getString(R.string.button_label_more_games));
  }
  
  @Override
  public void onAdvance()
  {
    owner.openUrl(owner.getResources().getString(R.string.market_more_games_url));
  }
}
