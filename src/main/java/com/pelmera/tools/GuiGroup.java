/*
 * Describes a rectangular GUI area placed relative to a parent GuiBase, and builds the meshes that
 * paint it: a textured image, a skinned background or a nine-quad frame. Each build method
 * replaces batch with a new mesh. When a render queue was given, the mesh is handed to it and
 * batch is cleared; otherwise the group keeps the mesh and draws it itself in draw(), binding the
 * texture chosen through setTextureAndDraw. Construction needs a non-null parent and a usable
 * size, and with tint set it already builds a frame.
 */
package com.pelmera.tools;

import javax.microedition.khronos.opengles.GL10;

public class GuiGroup extends GuiBase 
{
  /**
   * Sentinel compared with == in drawImage; passing it selects an opaque white tint.
   */
  public static final Color NO_COLOR = null;

  private LogOutput logger = null;
  private PhoneAbilities phoneAbilities = null;
  private GlyphUploader textures = null;

  /**
   * When not -1, this takes precedence over textureName in draw() when choosing the texture to
   * bind.
   */
  private int textureIndex = -1;
  private String textureName = null;

  GuiMesh batch = null; // holds the mesh while no render queue takes it over
  GuiMeshBatch renderQueue = null; // shared queue the meshes are handed to, if set

  boolean visible = true;
  /**
   * Set by drawTexture; draw() then renders the kept mesh through the blending branch.
   */
  boolean textured = false;
  boolean blendEnabled = true;
  boolean skipParent = false;

  /**
   * Holds the last kind passed to drawSkinned, and is -1 until then.
   */
  int styleIndex = -1;

  /**
   * Divisor that turns texture pixel coordinates into uv units; with 512, 60 pixels become
   * 0.1171875.
   */
  float textureSize = 512; // texture size in pixels
  /**
   * Scales the frame border thickness; setTint sets it to 1 or 60 from the group width.
   */
  float zoom = 1.0f;
  protected float alpha;
  /**
   * Base depth of the group: frame borders sit at it, the frame inside at depth-0.2, and images
   * and backgrounds at depth-0.5.
   */
  float depth;

  public GuiGroup(  LogOutput logger_,
                    PhoneAbilities phoneAbilities_, 
                    float textureSize_, 
                    GuiMeshBatch renderQueue_, 
                    GuiBase parent_, 
                    float left_, 
                    float bottom_, 
                    float width_, 
                    float height_, 
                    float depth_, 
                    float alpha_, 
                    boolean tint)
  {
    // Rejects a size at or below 0.001 on either axis before any field is set.
    if( width_ <= 0.001f || height_ <= 0.001f ) throw rethrowUnchecked(new Exception("GuiGroup::GuiGroup() passed width or height are zero (or really tiny). Chances are this GuiGroup will not be visible!"));

    logger = logger_;
    phoneAbilities = phoneAbilities_;
    textureSize = textureSize_;
    renderQueue = renderQueue_;

    if( parent_ == null ) throw rethrowUnchecked(new Exception("GuiGroup::GuiGroup() passed GuiBase-parent-parameter is NULL!"));
    parent = parent_;

    // Scale and color are copied from the parent at construction time.
    scale = parent.scale;
    color.set(parent.color);
    
    // Offsets are relative to the parent's lower-left corner: parent left 10, left_ 5 and width_
    // 20 give left 15 and right 35.
    left   = parent.left   + left_;
    bottom = parent.bottom + bottom_;
    right  = left   + width_;
    top    = bottom + height_;

    depth = depth_;

    // Clamps to 0..1: -0.3 becomes 0, 1.7 becomes 1, and 0.4 is kept.
    alpha_ = alpha_ < 0 ? 0 : alpha_ > 1 ? 1 : alpha_;
    alpha = alpha_;

    // Builds the frame right away with a white border, which also picks zoom from the width.
    if( tint ) setTint(alpha, 1, 1, 1);
    }
  public void drawImage(float texLeft, float texBottom, float texWidth, float texHeight, boolean keepScreenAlpha, Color tint)
  {
    // A caller-supplied Color is used as is, so its alpha field is overwritten by the next two
    // lines.
    Color workTint = tint == NO_COLOR ? new Color(1,1,1,1) : tint;
    workTint.alpha = alpha;
    // keepScreenAlpha makes the image fully opaque whatever the group alpha is.
    if( keepScreenAlpha ) workTint.alpha = 1.0f;
    
    batch = new GuiImage(
      logger,
      phoneAbilities,
      textureSize,

      left,
      bottom,
      right-left,
      top-bottom,
      depth-0.5f,

      texLeft,
      texBottom,
      texWidth,
      texHeight,
      workTint);

    // Without a queue the mesh stays in batch for draw() and dispose(), and a later build replaces
    // it.
    if( renderQueue != null ) 
    {
      renderQueue.addGuiMesh(batch, null);
      batch = null;  // the render queue owns the mesh now
      }
    }
  public void drawSkinned(int textureLeft, int textureBottom, int kind, int style, boolean keepScreenAlpha)
  {
    float workAlpha = alpha;
    if( keepScreenAlpha ) workAlpha = 1.0f;

    Segment slice;
    // Picks one of ten slice settings from the last decimal digit of style: 17 uses case 7 and 20
    // the default. A negative style leaves a negative remainder and also falls to the default.
    switch( style%10 )
    {
      case 1: slice = new Segment(0.50f, 0.20f, 0.80f, 0.40f, 0.25f, 0.05f); break;
      case 2: slice = new Segment(0.40f, 0.70f, 0.20f, 0.30f, 0.10f, 0.40f); break;
      case 3: slice = new Segment(0.65f, 0.35f, 0.55f, 0.20f, 0.25f, 0.00f); break;
      case 4: slice = new Segment(0.10f, 0.60f, 0.50f, 0.40f, 0.15f, 0.10f); break;
      case 5: slice = new Segment(0.80f, 0.50f, 0.30f, 0.00f, 0.10f, 0.30f); break;

      // These cases give byte values that normal() maps to 0..1; for example, 190 becomes about
      // 0.745.
      case 6: slice = new Segment(normal(190), normal(160), normal( 25), normal(0  ), normal( 80), normal(100)); break;
      case 7: slice = new Segment(normal(167), normal(205), normal( 11), normal(43 ), normal( 62), normal( 78)); break;
      case 8: slice = new Segment(normal(190), normal(150), normal(210), normal(100), normal( 50), normal( 25)); break;
      case 9: slice = new Segment(normal( 32), normal(190), normal(170), normal( 50), normal( 30), normal(100)); break;

      default:slice = new Segment(0.20f, 0.60f, 0.80f, 0.40f, 0.20f, 0.00f);
      }

    // The slice alpha follows the group alpha unless keepScreenAlpha forces it to 1.
    slice.setAlpha(workAlpha);
    styleIndex = kind;

    TextureRegion region;
    // Six texture regions in pixel units cycle with kind: kind 8 gives 8%6=2, the 104 by 96
    // region. Multiples of 6 and negative kinds use the default.
    switch( styleIndex%6 )
    {
      case 1:  region = new TextureRegion( 104, 217, 90, 90 ); break;
      case 2:  region = new TextureRegion( 0  , 211, 104, 96); break;
      case 3:  region = new TextureRegion( 194, 199, 128,108); break;
      case 4:  region = new TextureRegion( 419, 229, 90, 78 ); break;
      case 5:  region = new TextureRegion( 398, 133, 111, 96); break;  
      default: region = new TextureRegion( 322, 229, 97, 82 ); break;
      }

    drawTexture(textureLeft, textureBottom, region, slice);
  }
  public void drawTexture(int textureLeft, int textureBottom, TextureRegion region, Segment slice)
  {
    // The background covers the whole group rectangle at depth-0.5, placed in the texture at
    // textureLeft/textureBottom with the given region and slice.
    batch = new GuiBackground( 
      logger,
      phoneAbilities,
      textureSize,

      left,
      bottom,
      right-left,
      top-bottom,
      depth-0.5f,

      textureLeft,
      textureBottom,
      region,
      slice);
    // Marks the group so draw() renders its kept mesh through the blending branch.
    textured = true;

    if( renderQueue != null ) 
    {
      renderQueue.addGuiMesh(batch, null);
      batch = null;  // the render queue owns the mesh now
      }
    }
  public void setTextureAndDraw(GlyphUploader textureLoader, int index, float texLeft, float texBottom, float texWidth, float texHeight, boolean keepScreenAlpha, Color tint)
  {
    // Stored before drawing so draw() can bind this texture for a kept mesh. With a render queue
    // the mesh leaves batch, and draw() binds nothing for it.
    textures = textureLoader;
    textureIndex = index;
    drawImage(texLeft, texBottom, texWidth, texHeight, keepScreenAlpha, tint);
    }
  public void drawFrame(Color inner, Color outer)
  {
    batch = new GuiMesh(
      logger,
      phoneAbilities);

    // Nine quads: the inner area, four corners and four edges; this count must match the addQuad
    // calls below.
    batch.reserve(9);

    // With textureSize 512 the frame art spans 0.1171875 uv and the border 0.0140625 uv; with zoom
    // 60 the border is 6.84 units thick on screen.
    float frameTex   = 60.0f / textureSize; // frame area in the texture, in uv units
    float borderTex  = frameTex * 0.12f;    // border thickness in uv units
    float borderSize = zoom * 0.114f;       // border thickness on screen

    // inner area
    batch.addQuad(
      left,
      bottom,
      depth-0.2f,

      right,
      top,

      0.990234375f,
      0.900390625f,

      0.990234375f,
      0.900390625f);
    // Both uv corners of the inner quad are the same point, so the whole inner area samples one
    // texture spot, tinted by inner.
    batch.setQuadColor(inner);

    // bottom-left
    batch.addQuad(left,             bottom,            depth,   left+borderSize,   bottom+borderSize,  0,                    1-frameTex,            borderTex,            1-frameTex+borderTex);
    batch.setQuadColor(outer);

    // bottom-right
    batch.addQuad(right-borderSize, bottom,            depth,   right,             bottom+borderSize,  frameTex-borderTex,   1-frameTex,            frameTex,             1-frameTex+borderTex);
    batch.setQuadColor(outer);

    // top-left
    batch.addQuad(left,             top-borderSize,    depth,   left+borderSize,   top,                0,                    1-borderTex,           borderTex,            1);
    batch.setQuadColor(outer);

    // top-right
    batch.addQuad(right-borderSize, top-borderSize,    depth,   right,             top,                frameTex-borderTex,   1-borderTex,           frameTex,             1);
    batch.setQuadColor(outer);

    // bottom edge
    batch.addQuad(left+borderSize,  bottom,            depth,   right-borderSize,  bottom+borderSize,  0+borderTex,          1-frameTex,            frameTex-borderTex,   1-frameTex+borderTex);
    batch.setQuadColor(outer);

    // left edge
    batch.addQuad(left,             bottom+borderSize, depth,   left+borderSize,   top-borderSize,     0,                    1-frameTex+borderTex,  borderTex,            1-borderTex);
    batch.setQuadColor(outer);

    // right edge
    batch.addQuad(right-borderSize, bottom+borderSize, depth,   right,             top-borderSize,     frameTex-borderTex,   1-frameTex+borderTex,  frameTex,             1-borderTex);
    batch.setQuadColor(outer);

    // top edge
    batch.addQuad(left+borderSize,  top-borderSize,    depth,   right-borderSize,  top,                0+borderTex,          1-borderTex,           frameTex-borderTex,   1);
    batch.setQuadColor(outer);

    // Closes the mesh after the nine reserved quads, before it is queued or kept.
    batch.finish();

    if( renderQueue != null ) 
    {
      renderQueue.addGuiMesh(batch, null);
      batch = null;  // the render queue owns the mesh now
      }
    }
  // draws the group's own mesh (if not queued), then the base class part
  @Override
  public boolean draw(GL10 gl)
  {
    // Reset on each call; only super.draw can set it again, so with skipParent set or out of view
    // the result is false.
    needsRedraw = false;
    if( inView )
    {
      if( batch != null )
      {
        int textureHandle = -1;
        // Binds only when a loader and either an index or a name are set; the index wins when both
        // are set.
        if( textures != null && (textureIndex != -1 || textureName != null))
        {
          if( textureIndex != -1 ) textureHandle = textures.bindTexture(gl, textureIndex);
          else                     textureHandle = textures.bindTexture(gl, textureName);
          }

        if( textured )
        {
          // With blending on, the textured mesh is drawn with GL_BLEND switched off, then switched
          // back on so later drawing keeps blending.
          if( blendEnabled )
          {
            gl.glDisable(GL10.GL_BLEND);
            batch.draw(gl);
            gl.glEnable( GL10.GL_BLEND );
            }
          }
        else batch.draw(gl);

        // Unbinds only the handle bound above; -1 means nothing was bound.
        if( textures != null && textureHandle != -1 ) textures.unbindTexture(gl, textureHandle);
        }

      // The base class part draws after the group's own mesh, unless skipParent is set.
      if( !skipParent ) needsRedraw = super.draw(gl);
      }
    return needsRedraw;
    }
  
  public void setTint(float alpha_, float red, float green, float blue)
  {
    alpha = alpha_;
    
    // Groups wider than 40 units get zoom 60, a border of 6.84 units; narrower ones get zoom 1, a
    // border of 0.114.
    if( right-left <= 40.0f ) zoom = 1.0f;
    else                      zoom = 60.0f;
    drawFrame(new Color( 0,0,0,alpha), new Color( red, green, blue,1)); // translucent black inside, tinted border
  }
  public float normal(int value)
  {
    // Maps a 0..255 byte value to 0..1; for example, 51 gives 0.2.
    return value / 255.0f;
    }
  @Override
  public void dispose()
  {
    // Only a kept mesh is released here, because meshes handed to the render queue left batch as
    // null.
    if( batch != null ) batch.release();
    super.dispose();
    }
  public void setBlendEnabled( boolean on ) { blendEnabled = on; }
  public void setSkipParent( boolean on ) { skipParent = on; }
  public int getStyleIndex() { return styleIndex; }

  
  /**
   * Both corners use the single group depth, so the box has no thickness.
   */
  public Point3 getMinCorner() { return new Point3( left, bottom, depth); }
  public Point3 getMaxCorner() { return new Point3(right,    top, depth); }
  }
