/*
 * Builds a one-quad mesh that shows a pixel rectangle of a texture over a screen rectangle, with
 * the same tint on all four vertices.
 */
package com.pelmera.tools;

public class GuiImage extends GuiMesh
  {
  public GuiImage(  LogOutput logger_,
                    PhoneAbilities phoneAbilities_, 
                    float textureSize_, 
                    float left_, 
                    float bottom_, 
                    float width_, 
                    float height_, 
                    float depth_, 
                    float texLeft_, 
                    float texBottom_, 
                    float texWidth_, 
                    float texHeight_, 
                    Color tint)
    {
    super(logger_, phoneAbilities_);
    try
      {
      reserve(1);

      // Pixel coordinates become uv by dividing by textureSize_: with 512, texBottom_ 128 and
      // texHeight_ 64 give 0.25 and 0.125.
      float texLeft = texLeft_ / textureSize_;
      float texBottom = texBottom_ / textureSize_;
      float texWidth = texWidth_ / textureSize_;
      float texHeight = texHeight_ / textureSize_;
  
      // The screen bottom-left gets the upper v (0.375 in that example) and the top-right the
      // lower v (0.25), so v runs opposite to the screen.
      addQuad( left_,  bottom_, depth_, left_ + width_, bottom_ + height_, 
                texLeft, texBottom + texHeight, 
                texLeft + texWidth, texBottom);

      setColors(tint, tint, tint, tint);

      finish();
      }
    catch( Exception e )
      {
      // Failures are passed to a Logger instead of being thrown, so construction still completes.
      new Logger("GuiImage::GuiImage()", "Exception", e);
      }
    }
  }
