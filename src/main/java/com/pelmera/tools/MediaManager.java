/*
 * Plays background music through one MediaPlayer and short effects through a SoundPool that is
 * created on first use. Effects are loaded from assets on demand and remembered by path in
 * soundEntries. Music is named as music/ plus a name, and currentSong and pendingSong stop a
 * request for the song already playing or queued from restarting it. A change of song while music
 * plays, given a fade time, goes through a MusicFadeThread that lowers the shared musicPlayer
 * volume and then starts the song. setLogger must run before the music methods, which log through
 * logger.
 */
package com.pelmera.tools;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.Vector;

public class MediaManager {
	
	public static int defaultPlayer=0;
	
	public MediaManager(Context c)
	{
		context=c;
		audioManager=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		
		for (int i=0;i<channelVolumes.length;i++)
		{
			channelVolumes[i]=1.0f;
		}
	}
	
	private AudioManager audioManager=null; 
	
	private void prepareMusicStream(MediaPlayer player, String newSong, boolean newLooping, float relativeChange)
	{
		if(player!=null)
		{
			try {
				
				AssetFileDescriptor descriptor = context.getAssets().openFd(newSong);
				
				// The song is recorded before loading, so it stays current even if loading throws.
				currentSong=newSong;				
				looping=newLooping;
				// reset returns the player to idle, which setDataSource needs when the player has
				// played before.
				player.reset();
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),descriptor.getLength());
				descriptor.close();
				
				player.prepare();
				player.setLooping(newLooping);
				// The volume is streamVolume times musicVolume times relativeChange, e.g. 0.6 *
				// 0.5 * 1 = 0.3.
				player.setVolume(streamVolume*musicVolume*relativeChange, streamVolume*musicVolume*relativeChange);
			} catch (Exception e) {
				new Logger("MediaManager::prepareMusicStream()", "Can't play: "+newSong+". Exception", e);
			}	                 
		}
	}
	
	final void startMusicStream(MediaPlayer player, String newSong, boolean newLooping, float relativeChange)
	{
		if(player!=null)
		{
			try {	
				prepareMusicStream(player, newSong, newLooping, relativeChange);
				player.start();
			} catch (Exception e) {
				new Logger("MediaManager::startMusicStream()", "Can't play: "+newSong+". Exception", e);
			}	                 
		}
	}
	
	MediaPlayer musicPlayer=null;	
	private MediaPlayer playerTwo=null;	
	private MediaPlayer playerThree=null;	
	private MediaPlayer playerFour=null;
	private int currentPlayer=defaultPlayer;
	
	private Vector players=new Vector();
	
	private float[] channelVolumes=new float[35];
	private int activeStreams=0;
	
	
	private SoundPool soundPool=null;
	/**
	 * Returns -1 and records nothing when opening or loading fails; load only queues the sample,
	 * and SoundPool decodes it in the background.
	 */
	private int addSoundEffect(String effectName)
	{
		int loadedId=-1;
		try {
			AssetFileDescriptor afd = context.getAssets().openFd(effectName);
			loadedId=soundPool.load(afd, 1);
			afd.close();
			soundEntries.add(new SoundEntry(this, effectName,loadedId));
		} 
		catch (Exception e) {
			new Logger("MediaManager::addSoundEffect()", "Exception", e);
		}
		return loadedId;
	}
	
	private LogOutput logger=null;
	private Context context=null;
	
	private Vector soundEntries=new Vector();
	
	
	private boolean disabled=false;
	private float masterVolume=1.0f;
	
	/**
	 * The system music volume as a fraction, scaled by masterVolume; 6 of 15 at master 0.5 gives
	 * 0.2.
	 */
	private float getEffectVolume()	{
		float streamVolume = (float)audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = (float)audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		return streamVolume / maxVolume * masterVolume;
		
	}
	
	/**
	 * soundEffect is used as a regular expression against each stored name, and the last match
	 * wins; with no match the sound is loaded, and its new id or -1 is returned.
	 */
	private int findSoundId(String soundEffect) {
		int i=0;
		int f=-1;
		for (i=0;i<soundEntries.size();i++)
		{
			f=((SoundEntry)soundEntries.get(i)).name.matches(soundEffect)?((SoundEntry)soundEntries.get(i)).ID:f;
		}
		if(f==-1)
			f=addSoundEffect(soundEffect);
		return f; 
	}
	
	public int getSoundId(String fileWithoutPathAndExtension) {
		int soundID=-1;
		if (!disabled && fileWithoutPathAndExtension.length()>0) {
			if (soundPool==null) {
				// The pool plays up to four streams at once on stream type 3, which is
				// AudioManager.STREAM_MUSIC.
				soundPool=new SoundPool(4,3,0);
			}	
			
			soundID=findSoundId(fileWithoutPathAndExtension);
		} 
		
		return soundID;
	}
	
	/** Plays a sound effect from the sound/ asset folder; retries for up to 4 seconds while the pool is not ready. */
	public int playSoundEffect(String rawFile, float speed) {
		
		try {
			
			if (!disabled && rawFile.length()>0) {
				int soundId=getSoundId("sound/"+rawFile);
				if (soundId>-1) {
					float volume=getEffectVolume();
					int playingStreamId=0;
					int millisWaited=0;
					do {
						if (soundPool!=null) {							
							// The rate is kept within 0.5 to 2.0, the range SoundPool accepts.
							speed=RandomUtil.clamp(speed, 0.5f, 2.0f);
							playingStreamId=soundPool.play(soundId, volume, volume, 1, 0, speed);
						} else {
							// A missing pool gives -1, which ends the loop and is returned.
							playingStreamId=-1;
						}
						
						// play gives 0 while the sample is not ready, so it is retried every 100
						// ms and blocks this thread; the 41st failure, at 4100 ms, throws, and the
						// method returns 0.
						if (playingStreamId==0) {
							Thread.sleep(100);
							millisWaited+=100;
							if (millisWaited>4000) { //4seconds
								throw new Exception( "Couldn't SoundPool.play soundId"+soundId+", waited 4 seconds. See Log for status");
							}
						}
					} while (playingStreamId==0);
					
					return playingStreamId;
				}
			}
			
		} catch (Exception e) {
			new Logger("MediaManager::playSoundEffect()", "Exception", e);
		}
		
		return 0;
	}
	
	public int playSound(String sound) {
		return playSoundEffect(sound, 1.0f);
	}
	
	
	
	
	
	private String currentSong;
	/** Plays the streamed music again that was playing before, if the player is not playing. */
	public void onResume() {
		try 
		{
			logger.log(2, "MediaManager.onResume() current song:"+currentSong);
			
			if( currentSong!=null && currentSong.length() > 0 ) {
				String temp=currentSong;
				// The "music/" prefix is stripped because playStreamedMusic adds it again.
				if (temp.startsWith("music/"))
					temp=temp.substring(6);
				
				if((musicPlayer==null)||(!musicPlayer.isPlaying()))
				{
					// Both cleared before replaying so the same song is not skipped as current or pending.
					currentSong=pendingSong=null;
					playStreamedMusic(temp, this.looping, 1.0f);
				}
			}
		}
		catch (Exception e1) 
		{
			logger.logException("MediaManager", "onResume() trying to play streamed music song: "+currentSong, e1);
		}
	}
	
	
	
	public void setMasterVolume(float newMasterVolume) {
		// The value is clamped to 0..1, and only effect volumes read it.
		if (newMasterVolume<0.0f) newMasterVolume=0.0f;
		else if (newMasterVolume>1.0f) newMasterVolume=1.0f;
		
		masterVolume=newMasterVolume;
	}
	
	
	public void setLogger(LogOutput l) {
		logger=l;
	}
	
	public void playStreamedMusic(String rawToPlay, boolean loop, float volume) {
		playStreamedMusicFade(rawToPlay, loop, volume, -1.0f);
	}
	
	boolean fading=false;
	public void playStreamedMusicFade(String rawToPlay, boolean loop, float fadeTime, float volume) {
		logger.log(2,"playStreamedMusic:"+rawToPlay+" fade=" +fadeTime);
		if(!musicBlocked){
			// Playback goes on if the name is neither the current nor the pending song, or if an
			// existing player has stopped; a request for the song that is playing does nothing.
			if (!(("music/"+rawToPlay).equals(currentSong)||("music/"+rawToPlay).equals(pendingSong)) || (musicPlayer!=null && !musicPlayer.isPlaying()))
			{
				if(musicPlayer==null)
				{
					musicPlayer=new MediaPlayer();
					// The new player is put in the list for releasePlayers only when the list is
					// empty.
					if(players.size()==0)
					{
						players.add(musicPlayer);
					}
					
					// A volume of 0 or more is clamped to 1 and used; a negative one takes the
					// system music level instead, so 9 of 15 gives 0.6.
					if (volume>=0.0f) {
						volume=RandomUtil.clamp(volume, 0.0f, 1.0f);
						streamVolume = volume; 
					} else {
						streamVolume = (float)audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
						float maxVolume = (float)audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
						streamVolume /= maxVolume; 
					}
					startMusicStream(musicPlayer, "music/"+rawToPlay, loop, 1.0f);
				}
				else
				{				
					pendingSong="music/"+rawToPlay;
					
					if (volume>=0.0f) {
						volume=RandomUtil.clamp(volume, 0.0f, 1.0f);
						streamVolume = volume; 
					} else {
						streamVolume = (float)audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
						float maxVolume = (float)audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
						streamVolume /= maxVolume;
					}
					
					// The fade is used only while music plays; otherwise the new song replaces the
					// current one at once.
					if (fadeTime>0.0f && musicPlayer.isPlaying()) {
						fading=true;
						MusicFadeThread fadeThread=new MusicFadeThread(this, fadeTime, rawToPlay, loop);
						fadeThread.start();
					} else {
						startMusicStream(musicPlayer, "music/"+rawToPlay, loop, 1.0f);
					}
				}
			}
		}
	}
	
	
	private String pendingSong = null;
	private boolean looping = false;
	Marker marker=null;
	private boolean allowMusic=true;
	private boolean musicBlocked=false;
	float musicVolume=1.0f;

	private boolean paused=false;
	private long timestamp=0L;
	public void stopMusic(boolean tellPlayer) {
		allowMusic=false;
		if (tellPlayer)
			if (musicPlayer!=null)
				musicPlayer. stop();
	}
	
	
	
	
	
	public void release() {
		stopMusic(true);
		if (musicPlayer!=null) {
			musicPlayer.release();
			musicPlayer=null;
		}
		if (playerTwo!=null) {
			playerTwo.release();
			playerTwo=null;
		}
		if (playerThree!=null) {
			playerThree.release();
			playerThree=null;
		}
		if (playerFour!=null) {
			playerFour.release();
			playerFour=null;
		}
		
		
		releasePlayers();
		
		// The entries are cleared with the pool, so a later getSoundId builds a new pool and
		// reloads each effect.
		if (soundPool!=null) {
			soundPool.release();
			soundPool=null;
			soundEntries.clear();
		}
	}
	
	
	
	float streamVolume=1.0f;
	public void setMusicVolume(float percentage) {
		musicVolume=RandomUtil.clamp(percentage, 0.0f, 1.0f);
		if (musicPlayer!=null) {
			// A live player gets streamVolume times the clamped percentage, e.g. 0.6 * 0.5 = 0.3;
			// otherwise the value applies at the next prepare.
			musicPlayer.setVolume(streamVolume*musicVolume, streamVolume*musicVolume);
		}
	}
	
	
	public void releasePlayers() {
		// Exceptions from each player are ignored so the rest still get released, and afterwards
		// the list is emptied and the counters reset.
		for (int i = 0; i < players.size(); i++) {	
			MediaPlayer player=(MediaPlayer)players.elementAt(i);
			if (player!=null) {
				try {
					if (player.isPlaying())
						player.stop();
					player.release();
				} catch (Exception e) {
					
				}
				players.set(i, null);
			}
		}
		players.clear();
		activeStreams=0;
		currentPlayer=0;
	}
	
}
