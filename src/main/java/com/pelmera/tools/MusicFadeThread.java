package com.pelmera.tools;

/**
 * Fades the current music out in 100 ms steps, then starts songName on the same player.
 */
class MusicFadeThread extends Thread {
	public MusicFadeThread(MediaManager outerInstance, float pFadeTime, String pSongName, boolean pLoop) {
		this.mediaManager=outerInstance;
		this.startVolume=pFadeTime;
		this.songName=pSongName;
		this.loop=pLoop;
	}
	
	final MediaManager mediaManager;
	private final float startVolume;
	private final String songName;
	private final boolean loop;
	
	
	@Override
	public void run() {
		//fade out in steps of 100ms, then start the new song
		float steps=10;
		// startVolume holds the fade time in seconds. With streamVolume 1.0 and 2 s, each step is
		// 0.05, about 20 steps or 2 s. A zero streamVolume skips the loop.
		float fade=mediaManager.streamVolume/startVolume/steps;
		for (float i=mediaManager.streamVolume;i>=0 && fade>0;i-=fade) {
			if (i<0)
				i=0;
			if (mediaManager.musicPlayer==null)
				break;
			
			try {
				if (mediaManager.musicPlayer.isPlaying())
					mediaManager.musicPlayer.setVolume(mediaManager.musicVolume*i, mediaManager.musicVolume*i);
				Thread.sleep(100);
			} catch (Exception e) {
			}
		}
		// Runs even when the player is gone; startMusicStream does nothing with a null player.
		mediaManager.fading=false;
		mediaManager.startMusicStream(mediaManager.musicPlayer, "music/"+songName, loop, 1.0f);
	}
}
