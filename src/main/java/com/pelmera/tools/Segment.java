package com.pelmera.tools;

/**
 * a pair of colors, blended from start to end
 */
public class Segment
{
	Color start=null;
	Color end=null;
	
	/**
	 * Alpha keeps the Color default until setAlpha is called.
	 */
	public Segment(float r1,float g1,float b1, float r2,float g2,float b2)
	{
		start=new Color(r1,g1,b1);
		end=new Color(r2,g2,b2);
	}
	//sets the alpha of both colors
	void setAlpha(float alpha)
	{
		start.alpha=alpha;
		end.alpha=alpha;
	}
}//class[Segment]
