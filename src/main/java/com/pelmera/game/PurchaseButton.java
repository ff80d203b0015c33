package com.pelmera.game;

import com.pelmera.princess_demo.R;
import com.pelmera.tools.GuiGroup;
import com.pelmera.tools.GuiTextBox;

/**
 * Image button on the purchase panel that starts a purchase for productId.
 */
class PurchaseButton extends GuiTextBox
{
  final GameView owner;
  
  String productId;
  
  GuiTextBox linkedButton;
  
  PurchaseButton(GameView owner, String itemId, GuiTextBox linkedButton, int textureId, float heightIndex)
  {
    // Vertical position drops 4 units per slot, e.g. heightIndex 1 gives y = 10.2.
    super(GameView.logger, owner.phoneAbilities, 512, owner.fontRenderer, true, owner.backgroundLayer, owner.purchasePanel, 0.2f, 14.2f-4*heightIndex, 7.6f, 3.8f, 0.5f, 0.6f, false);
    this.owner = owner;
    
    // use image, all images are 256 high
    setTextureAndDraw(owner.textureLoader, R.drawable.texture_purchase, 0, textureId*256, 512.0f, 256.0f, true, GuiGroup.NO_COLOR);
    productId = itemId;
    this.linkedButton = linkedButton;
  }
  
  @Override
  public void onAdvance()
  {
    // When the pack is bought already, the camera returns to the origin, a blossom spawn is
    // requested and the linked button starts blinking; otherwise handlePurchase runs.
    if (owner.purchaseManager.isPurchased(productId))
    {
      owner.cameraController.snapTo(0, 0);
      owner.requestBlossomSpawn();
      linkedButton.setBlinking(true);
    }
    else owner.handlePurchase(productId);
  }
}
