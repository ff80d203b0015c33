/*
 * Base node of a tree of GUI elements. updateRect culls each node against a query rectangle, and
 * draw renders the visible nodes and reports whether any of them still needs a redraw. Touch
 * events are offered to children from last to first until one consumes them. updateRect has to run
 * before draw and touch handling, because both act only on nodes whose inView flag it has set.
 */
package com.pelmera.tools;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

///@class GuiBase
public class GuiBase
{
	float left=0.0f,right=0.0f,bottom=0.0f,top=0.0f;
	float queryLeft=0.0f,queryBottom=0.0f,queryRight=0.0f,queryTop=0.0f;
	
	boolean inView=false,forceVisible=false; //don't use bounding rectangle (universal/external element)
	boolean enabled=true,interactive=true;
	public boolean needsRedraw=true;
	Vector children=new Vector();
	GuiBase parent=null;
	
	protected float scale=0.017f;
	protected Color color=new Color(1.0f,1.0f,1.0f,1.0f);
		
	public GuiBase(){}
	
	public void dispose(){ int size=children.size(); for(int child=0;child<size;child++){ ((GuiBase)children.elementAt(child)).dispose(); } };
	public boolean isVisible(){ return inView; }
	
	public boolean toggleEnabled(){ this.setEnabled(!enabled); return enabled; }
	public boolean isEnabled(){ return enabled; }	
	public void addChild(GuiBase child)
	{
		try
		{
			if(child==null)
			{
				// The checked Exception thrown here leaves through rethrowUnchecked unchanged, so
				// callers receive it without a throws clause.
				throw new Exception("GuiBase::addChild() can't add NULL pointer!");
			}
			children.add(child);
		}			
		catch(Throwable throwable)
		{
			//rethrow unchanged, without declaring the checked exception
			throw GuiBase.<RuntimeException>rethrowUnchecked(throwable);
		}
	}
	
	public void setForceVisible(boolean visible){ this.forceVisible=visible; }
	
	public boolean touchDown(float x,float y)
	{
		boolean touchedAChild=false;
		if(!inView || !interactive){ return touchedAChild; }
		int size=children.size();
		// Children are tried last-added first, and the first one that returns true ends the
		// search.
		for(int child=size-1;child>=0;child--)
		{
			touchedAChild=((GuiBase)children.elementAt(child)).touchDown(x,y);
			if(touchedAChild){ return touchedAChild; }
		}		
		return touchedAChild;
	}
	
	public boolean updateRect(float queryLeft,float queryBottom,float queryRight,float queryTop)
	{
		this.queryLeft=queryLeft;
		this.queryBottom=queryBottom;
		this.queryRight=queryRight;
		this.queryTop=queryTop;
		// Touching edges count as overlap: with left 0 and right 2, a query from 2 to 5 still puts
		// the node in view. Children are updated only while their parent is in view. Otherwise
		// they keep their old flags, which this class's draw and touch methods then do not visit.
		if(enabled && (forceVisible || left<=queryRight && right>=queryLeft && bottom<=queryTop && top>=queryBottom))
		{
			inView=true;
			int child,size=children.size();
			for(child=0;child<size;child++)
			{
				((GuiBase)children.elementAt(child)).updateRect(queryLeft,queryBottom,queryRight,queryTop);
			}
		}
		else
		{
			inView=false;
		}
		return inView;		
	}
	public boolean draw(GL10 gl)
	{
		needsRedraw=false;
		if(inView)
		{
			int child,size=children.size();
			for(child=0;child<size;child++)
			{
				// draw is called before the OR, so every child is drawn even after an earlier
				// child has asked for a redraw.
				needsRedraw=((GuiBase)children.elementAt(child)).draw(gl) || needsRedraw;
			}
		}
		return needsRedraw;
	}//draw
	public void setEnabled(boolean enabled){ this.enabled=enabled; this.inView=false; /* otherwise children will still draw! */ }
	public boolean touchUp(float x,float y)
	{
		boolean touchedAChild=false;
		if(!inView || !interactive){ return touchedAChild; }
		//child items have priority / can consume the event
		int size=children.size();
		for(int child=size-1;child>=0;child--)
		{
			touchedAChild=((GuiBase)children.elementAt(child)).touchUp(x,y);
			if(touchedAChild){ return touchedAChild; }
		}	
		return touchedAChild;
	}
	public float getScale(){ return this.scale; }
	public void setInteractive(boolean yesOrNo){ this.interactive=yesOrNo; }	
	public Color getColor(){ return color; }	
	public void markDirty(){ needsRedraw=true; if(parent!=null){ parent.markDirty(); } }

	/**
	 * T is inferred as RuntimeException at the call site, so the compiler sees no checked throw.
	 * Erasure makes the cast a no-op at run time, so the original Throwable is thrown as is.
	 */
	@SuppressWarnings("unchecked")
	static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
	{
		throw (T)thrown;
	}
}//public[GuiBase]
