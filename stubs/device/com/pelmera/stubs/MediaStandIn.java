/*
 * Stand-in for the device's media playback, which Robolectric does not have: install() gives every
 * MediaPlayer data source a one-second track, and the run records by asset name which songs
 * (MediaPlayer) and sounds (SoundPool, as this shadow) were started. Registered in
 * robolectric.properties.
 */
package com.pelmera.stubs;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

@Implements(SoundPool.class)
public class MediaStandIn extends ShadowSoundPool {
	public static final List<String> songs = new ArrayList<String>(), sounds = new ArrayList<String>();
	private static final HashMap<Long, String> assetAt = new HashMap<Long, String>();
	private static final HashMap<Integer, String> soundNames = new HashMap<Integer, String>();

	/** Maps each music and sound asset by its place in the package, before the app starts. */
	public static void install(Context context) throws Exception {
		for (String folder : new String[] { "music", "sound" })
			for (String name : context.getAssets().list(folder)) {
				AssetFileDescriptor fd = context.getAssets().openFd(folder + "/" + name);
				assetAt.put(fd.getStartOffset(), folder + "/" + name);
				fd.close();
			}
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			songs.add(assetAt.get(offset));
			return assetAt.get(offset);
		});
	}

	@Implementation
	protected int load(AssetFileDescriptor fd, int priority) {
		int id = load(assetAt.get(fd.getStartOffset()), priority);
		soundNames.put(id, assetAt.get(fd.getStartOffset()));
		return id;
	}

	@Implementation
	protected int _play(int soundId, float left, float right, int priority, int loop, float rate) {
		sounds.add(soundNames.get(soundId));
		return super._play(soundId, left, right, priority, loop, rate);
	}
}
