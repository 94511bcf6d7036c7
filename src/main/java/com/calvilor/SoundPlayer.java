package com.calvilor;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

/**
 * initialize must run before loadSound or playSound.
 */
public final class SoundPlayer {
	private AudioManager audioManager;
	private SoundPool pool;
	private Context context;
	private HashMap soundIds;

	/**
	 * Plays at the current music stream volume, the type the pool was built with; a sound id never
	 * loaded throws on unboxing.
	 */
	public final void playSound(int sound) {
		int streamVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		this.pool.play(
				((Integer) this.soundIds.get(Integer.valueOf(sound)))
						.intValue(), streamVolume, streamVolume, 1, 0, 1.0F);
	}

	public final void loadSound(int soundId, int resId) {
		this.soundIds.put(Integer.valueOf(soundId),
				Integer.valueOf(this.pool.load(this.context, resId, 1)));
	}

	public final void initialize(Context context) {
		this.context = context;
		this.pool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		this.soundIds = new HashMap();
		this.audioManager = (AudioManager) this.context
				.getSystemService(Context.AUDIO_SERVICE);
	}

}
