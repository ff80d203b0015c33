/*
 * Replays recorded touch input. Lines are read one at a time into PlaybackFrames, whose times add
 * up the recorded delays from startTime, and nextFrame hands out the held frame once the caller's
 * clock reaches it. isFinished turns true when the source ends, when a line has fewer than five
 * fields, or when opening failed.
 */
package com.pelmera.tools;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class InputPlayback {
	//Attributes
	private BufferedReader r=null;
	private PlaybackFrame nextframe=null;	
	private float currentTime=0f;	
	private float width=854.0f;
	private float height=480.0f;
	
	//Methods
	public InputPlayback(Context c, String playbackFileName, float startTime, int targetWidth, int targetHeight)
	{
		try
		{
			width=targetWidth;
			height=targetHeight;
			currentTime=startTime;
			
			// Without a Context a .txt file is read from external storage; otherwise the name is
			// used as an asset path.
			if(c==null)
			{
				File sd = Environment.getExternalStorageDirectory();
				File fileTest = new File(sd, playbackFileName+".txt");
				r = new BufferedReader(
				new FileReader(fileTest));
			}
			else
			{
				InputStream istream = c.getAssets().open(playbackFileName, AssetManager.ACCESS_BUFFER);
				r = new BufferedReader(new InputStreamReader(istream));
			}			
			readNextFrame();
		}
		catch(Exception e)
		{
			Log.d("com.pelmera.misc", "InputPlayback() Exception:"+e.toString());
		}
	}
	
	private void readNextFrame() throws IOException
	{
		String readLine=r.readLine();
		if(readLine!=null)		
		{
			String[] variables=readLine.split(",");
			if(variables.length>=5)
			{
				nextframe=new PlaybackFrame(this);
				// Each field is label:value, and field 1 is a delay added to the running time, so
				// delays 0.5 and 0.25 after startTime 2 give times 2.5 and 2.75.
				currentTime+=Float.parseFloat(variables[1].split(":")[1].trim());
				nextframe.time=currentTime;
				nextframe.x=Float.parseFloat(variables[2].split(":")[1].trim());
				nextframe.y=Float.parseFloat(variables[3].split(":")[1].trim());
				nextframe.kind=Integer.parseInt(variables[4].split(":")[1].trim());
				
				// Positions are rescaled from a 480 by 854 recording, so x 240 becomes 360 on a
				// target 720 wide.
				nextframe.x=(nextframe.x/480.0f)*width;
				nextframe.y=(nextframe.y/854.0f)*height;
			}
			else
			{
				nextframe=null;
				r.close();
			}
		}
		else
		{
			nextframe=null;	
			r.close();
		}	
	}
	
	public PlaybackFrame nextFrame(float currentTime) throws IOException
	{
		PlaybackFrame retFrame=null;
		if(nextframe!=null)
		{
			// Only one frame is returned per call, even when several are due.
			if(currentTime>=nextframe.time)
			{
				retFrame=nextframe;
				readNextFrame();
			}
		}
		return retFrame;
	}
	
	public boolean isFinished()
	{
		return nextframe==null;
	}
}
