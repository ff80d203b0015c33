/*
 * A GUI box that shows one wrapped string at a time from a list of lines. It advances to the next
 * line when a release lands inside it after a press, then calls the onAdvance hook. lineIndex
 * selects the line and shownIndex remembers the last selection, so lineChanged is raised only when
 * the selection moves; draw then pushes the new string into the text layout. A single highlight
 * quad is drawn beneath the text while the box is pressed or blinking.
 */
package com.pelmera.tools;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

/*===============================================
 GuiTextBox
===============================================*/
public class GuiTextBox extends GuiGroup
{
	protected LogOutput log=null;
	protected GuiMesh backgroundBatch=null;
	protected FontAtlas font=null;
	protected Text textLayout=null;
	protected boolean pressed=false;
	protected Vector lines=new Vector();
	public int shownIndex=-1;
	public int lineIndex=-1;
	public boolean lineChanged=false;
	protected int wrapWidth=30;
	/**
	 * A value of -1 turns blinking off, and setBlinking(true) starts the timer at half the period.
	 */
	protected int blinkTimer=-1;
	protected int blinkPeriod=60;
	protected boolean autoAdvance=true;
	float baseSize=512.0f;
	
	public GuiTextBox(LogOutput logOutput, PhoneAbilities phoneAbilities, float atlasBaseSize,
			FontAtlas font, boolean isCenter,
			GuiMeshBatch renderQueue, GuiBase parent,
			float left,float bottom,float width, float height,
			float depth, float alpha,
			boolean tint)
	{
		super(logOutput,phoneAbilities, atlasBaseSize, renderQueue,parent, left,bottom,width,height, depth,alpha, tint);
		this.baseSize=atlasBaseSize;
		backgroundBatch=new GuiMesh(logOutput,phoneAbilities);
		this.font=font;
		textLayout=font.createText(logOutput, this.renderQueue,phoneAbilities);
		
		textLayout.setBoxSize(width,height);
		textLayout.setTextScale(parent.getScale());
		textLayout.setColor(parent.getColor().red,parent.getColor().green,parent.getColor().blue,parent.getColor().alpha);

		float textLayer=depth + 0.2f;
		float centerX=this.left+ width  / 2.0f;
		float centerY=this.bottom+ height / 2.0f;		
		
		if(!isCenter)
		{
			//top left anchor with a small margin
			float margin=0.25f;
			// Boxes up to 40 units wide anchor the text 0.25 in from the top-left corner. Wider
			// boxes use an inset of 35*0.25 = 8.75 across and 1.25 down.
			if(this.right-this.left<=40.0f)
			{
				textLayout.setPosition(this.left+margin,this.top-margin,textLayer);
			}
			else
			{
				int totalChars=35;
				textLayout.setPosition(this.left+totalChars*margin,this.top-margin*5.0f,textLayer);
			}
			textLayout.setHAlign(HAlign.Left);
			textLayout.setVAlign(VAlign.Top);
		}
		else
		{
			textLayout.setPosition(centerX,centerY,textLayer);
			textLayout.setHAlign(HAlign.Center);
			textLayout.setVAlign(VAlign.Center);					
		}
		
		//highlight quad shown when pressed or blinking
		backgroundBatch.reserve(1);
		// With baseSize 512 the offset is 0.03125, which gives texture coordinates from (0.96875,
		// 0.96875) to (1.0, 0.984375).
		float borderOffset=16.0f / baseSize;
		// The highlight sits at depth+0.1, between the box depth and the text layer at
		// depth+0.2.
		backgroundBatch.addQuad(this.left,this.bottom,depth+0.1f, this.right,this.top, 1.0f-borderOffset,1.0f-borderOffset, 1.0f,1.0f-borderOffset/2.0f);
		Color bgColor=new Color(1.0f,0.8f,0, 0.35f);
		backgroundBatch.setColors(bgColor,bgColor, bgColor,bgColor);

		backgroundBatch.finish();
		
		this.log=logOutput;
	}
	//@return rounded, if end reached	
	public boolean nextLine()
	{
		lineIndex++;
		return this.clampLineIndex();
	}
	///@return true if the index wrapped around to the first line
	private boolean clampLineIndex()
	{
		boolean hasRounded=false;
		// Only an index at or past the end is reset, to 0. With three lines, nextLine from index 2
		// lands on 0 and returns true.
		if(lineIndex>=lines.size()){ lineIndex=0; hasRounded=true; }
		if(lineIndex!=shownIndex)
		{
			lineChanged=true;
			shownIndex=lineIndex;
			this.markDirty();
		}
		return hasRounded;
	}
	private boolean tickBlink()
	{
		if(blinkTimer>=0)
		{
			blinkTimer=(blinkTimer+1)%(blinkPeriod);
		}
		// Starting from 30 with period 60, the timer runs 31 to 59 and then 0 to 30, so it returns
		// true on 29 of every 60 calls. A timer of -1 does not move and always returns false.
		return blinkTimer>blinkPeriod/2;
	}
	public void onAdvance(){};
	///@param max chars per wrapped segment
	public void setWrapWidth(int charsPerSegment)
	{
		wrapWidth=charsPerSegment;
	}
	public void setText(String string)
	{
		this.clearLines();
		this.addLine(string);
	}
	public void addLines(String[] strings)
	{
		for(String string : strings)
		{
			this.addLine(string);
		}
	}
	@Override
	public boolean touchDown(float x, float y)
	{
		pressed=super.touchDown(x,y);			
		if(!pressed && interactive && inView)
		{
			// x and y are fractions of the query rectangle. For example, a query from 0 to 20 with
			// x = 0.5 gives popX 10, which is then compared against the box edges.
			float popX=queryLeft + (queryRight-queryLeft)*x;
			float popY=queryBottom + (queryTop-queryBottom)*y;
			if(popX>=left && popX<=right && popY>=bottom && popY<=top)
			{
				pressed=true;
				this.markDirty();
			}
		}
		return pressed;
	}
	@Override
	public boolean draw(GL10 gl)
	{
		if(inView)
		{
			//children first, then the optional highlight, then the text
			needsRedraw=super.draw(gl);
			// Because of short-circuit evaluation, tickBlink is skipped while the box is pressed,
			// so the blink timer pauses during a press.
			if(pressed || this.tickBlink())
			{
				backgroundBatch.draw(gl);
			}
			if(lines.size()>0)
			{
				if(lineChanged)
				{
					// With autoAdvance off, showAll displays the whole line at once.
					textLayout.setText((String)lines.elementAt(lineIndex));
					if(!autoAdvance){ textLayout.showAll(); }
					lineChanged=false;
				}
				needsRedraw=textLayout.draw(gl) || needsRedraw;
			}
		}
		else
		{
			needsRedraw=false;
		}	
		return needsRedraw;	
	}
	///@param index the line to show
	public void setLineIndex(int index)
	{
		lineIndex=index;
		this.clampLineIndex();
	}
	///@param text appended to the current line, or added as a new line if there is none
	public void appendText(String text)
	{
		// Only the appended fragment goes through wrapText; the joined line is not wrapped again.
		if(!(lineIndex<0 || lineIndex>=lines.size()))
		{
			String wrapSafeText=RandomUtil.wrapText(text,wrapWidth);
			String previous=(String)lines.elementAt(lineIndex);
			lines.set(lineIndex,previous.concat(wrapSafeText));
			lineChanged=true;
			this.markDirty();
		}
		else
		{
			this.addLine(text);
		}
	}
	@Override
	public boolean touchUp(float x,float y)
	{
		boolean touchedAChild=super.touchUp(x,y);			
		
		// The debug string is built only when level 1 is loggable, and it shows at most the first
		// 20 characters of the first line.
		if(log.isLoggable(1))
		{
			String text="NOTEXT "+left+", "+right+", "+bottom+", "+top;
			if(lines.size()>0)
			{
				String rawText=(String)lines.elementAt(0);
				int length=rawText.length();
				if(length>20){ length=20; }
				text=rawText.substring(0,length);
			}
			log.log(3,"touchup: "+text+" - super (children):"+touchedAChild);
		}
		
		if(pressed && !touchedAChild && interactive && inView)
		{
			float popX=queryLeft + (queryRight-queryLeft)*x;
			float popY=queryBottom + (queryTop-queryBottom)*y;
			log.log(3,"touchup - checking...");
			if(popX>=left && popX<=right && popY>=bottom && popY<=top)
			{
				log.log(2,"touched up!");
				this.markDirty();
				this.nextLine();
				this.onAdvance();
				touchedAChild=true;
			}
		}
		// pressed is cleared on every release, whether or not this box advanced.
		pressed=false;
		return touchedAChild;
	}
	///@param text a full line that will be wrapped
	public void addLine(String text)
	{
		String wrapSafeText=RandomUtil.wrapText(text,wrapWidth);
		lines.add(wrapSafeText);
		// The first line added after construction or clearLines moves lineIndex from -1 to 0 and
		// flags it for display. setText relies on this by clearing the lines first.
		if(lineIndex==-1){ this.nextLine(); }
	}
	public void    setAutoAdvance(boolean yesOrNo){ autoAdvance=yesOrNo; }	
	public void    setBlinking(boolean yesOrNo)
	{
		if(yesOrNo)
		{
			blinkTimer=blinkPeriod/2;
		}
		else
		{
			blinkTimer=-1;
		}
	}
	@Override
	public void dispose()
	{
		// The highlight mesh is released before the group's own disposal.
		backgroundBatch.release();
		super.dispose();
	}
	
	public void        clearLines(){ lines.clear(); shownIndex=-1; lineIndex=-1; }	
	public int getLineIndex(){ return lineIndex; }	
	public int getLastIndex(){ return lines.size()-1; }
	public int getLineCount(){ return lines.size(); }
}//public[GuiTextBox]
