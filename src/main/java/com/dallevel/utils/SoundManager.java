/*
 * Plays named game sounds from the app's Sound asset folder in two ways: short effects are
 * preloaded into one shared SoundPool and played by sample id, while each looping sound is
 * streamed by a new MediaPlayer. All state is static and shared. init must run first, because it
 * supplies the Context for asset access and attaches the listener that marks samples as loaded.
 * Stop, pause and resume look for a looping player under the name first, then fall back to the
 * pool's last stream id, and they do nothing while the enabled flag is off.
 */
package com.dallevel.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

public class SoundManager {
	private static Context _context;
	private static AudioManager _am;
	/**
	 * Master switch checked by play, stop, pause and resume; init sets it to true.
	 */
	private static boolean _enable;
	private static SoundPool _pool;
	// volume factors keyed by SoundPool sample id
	private static HashMap<Integer, Float> _volumeMap = new HashMap<Integer, Float>();
	/**
	 * Maps a caller-chosen sound name to the sample id returned by load, one entry per name, so
	 * registering the same name again skips the load.
	 */
	private static HashMap<String, Integer> _soundMap = new HashMap<String, Integer>();
	// sample ids that have finished loading
	private static HashSet<Integer> _completeSet = new HashSet<Integer>();

	// stream ids of the latest pool play of each name, which stop, pause and resume act on
	private static HashMap<String, Integer> _streamMap = new HashMap<String, Integer>();

	/**
	 * Looping players by name; each entry is released when it is stopped, unregistered, replaced
	 * or cleaned up.
	 */
	private static HashMap<String, MediaPlayer> _loopMap = new HashMap<String, MediaPlayer>();

	static {
		// Allows up to 10 simultaneous streams on the music stream; the pool exists before init,
		// so later registrations load into it.
		_pool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
	}

	/**
	 * Precondition: context must be an Activity, or the cast throws ClassCastException. The
	 * hardware volume keys then adjust the music stream, which both playback paths use.
	 */
	public static void init(Context context) {
		_context = context;
		_am = (AudioManager) _context
				.getSystemService(Activity.AUDIO_SERVICE);
		((Activity) _context).setVolumeControlStream(AudioManager.STREAM_MUSIC);
		_enable = true;
		_pool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId,
					int status) {
				// Records each loaded sample so that non-looping play can skip samples that are
				// still loading.
				_completeSet.add(sampleId);
				if (!_enable) {
				}

			}
		});
	}

	public static boolean isEnabled() {
		return _enable;
	}

	public static void setEnabled(boolean enable) {
		_enable = enable;
	}

	/**
	 * Releases every looping player and the whole pool, then builds an empty pool. The load
	 * listener from init is not attached to the new pool, so init must run again before newly
	 * registered samples count as loaded.
	 */
	public static void cleanup() {
		_volumeMap.clear();
		_soundMap.clear();
		_streamMap.clear();
		_completeSet.clear();
		for (MediaPlayer player : _loopMap.values()) {
			player.release();
		}
		_loopMap.clear();
		_pool.release();
		_pool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
	}

	/**
	 * Returns true if the name is registered afterwards, including when it already was. If the
	 * asset is missing or unreadable, it logs the exception and returns false. Loading is
	 * asynchronous, so true does not mean the sample can play yet.
	 */
	public static boolean registerSoundFile(String fileName, String name) {
		if (!_soundMap.containsKey(name)) {
			AssetFileDescriptor fd = null;
			try {
				fd = _context.getAssets().openFd("Sound/" + fileName);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			if (fd != null) {
				int sid = _pool.load(fd, 1);
				_soundMap.put(name, sid);
				try {
					fd.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return _soundMap.containsKey(name);
	}

	/**
	 * Always returns true, whether or not the name was known.
	 */
	public static boolean unregisterSound(String name) {
		if (_loopMap.containsKey(name)) {
			_loopMap.get(name).stop();
			_loopMap.get(name).release();
			_loopMap.remove(name);
		}

		if (_soundMap.containsKey(name)) {
			_pool.unload(_soundMap.get(name));
			_soundMap.remove(name);
		}
		return true;
	}

	/**
	 * Only looping sounds are tracked here, so a pool effect always reports false.
	 */
	public static boolean isPlaying(String name) {
		return _loopMap.containsKey(name) && _loopMap.get(name).isPlaying();
	}

	public static void play(String name, boolean loop, boolean forceRePlay,
			float speed) {
		
		if (_enable) {
			// Defaults to the current music stream volume index and is replaced by any factor
			// stored through setVolume for this name's sample.
			float value = _am.getStreamVolume(AudioManager.STREAM_MUSIC);
			Integer sampleId = _soundMap.get(name);
			if (sampleId != null && _volumeMap.containsKey(sampleId))
				value = _volumeMap.get(sampleId);

			if (loop) {
				// looping sounds are streamed through a MediaPlayer instead of the pool
				AssetManager am = _context.getAssets();
				AssetFileDescriptor fd;
				try {
					fd = am.openFd("Sound/" + name + ".ogg");
					final FileDescriptor ofd = fd.getFileDescriptor();

					MediaPlayer player = new MediaPlayer();
					player.setLooping(true);
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					player.setDataSource(ofd, fd.getStartOffset(),
							fd.getLength());

					// The new player is opened and prepared before the old one is stopped, so an
					// IOException here leaves any loop already playing under this name untouched.
					player.prepare();
					fd.close();

					// Replaces an earlier loop of the same name, releasing it through stop, so
					// only one player per name stays in the map.
					if (_loopMap.containsKey(name)) {
						stop(name);
					}
					_loopMap.put(name, player);
					player.start();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				if (_soundMap.containsKey(name)) {
					int sid = _soundMap.get(name);
					// A sample that is still loading is skipped silently rather than queued.
					if (_completeSet.contains(sid)) {
						// Equal left and right volume, priority 1, no repeat, normal rate.
						_streamMap.put(name, _pool.play(sid, value, value, 1, 0, 1.0f));
					}
				}
			}
		}
	}

	/**
	 * Stored per sample id, so pool effects use it at their next play, while a running loop
	 * changes at once.
	 */
	public static void setVolume(String name, float value) {
		_volumeMap.put(_soundMap.get(name), value);
		if (_loopMap.containsKey(name)) {
			 _loopMap.get(name).setVolume(value, value);
		}
	}

	/**
	 * Loop players are stopped and released, so a later resume or isPlaying finds nothing; pool
	 * streams are only stopped and keep their stored stream id.
	 */
	public static void stop(String name) {
		if (_enable)
		{
			if (_loopMap.containsKey(name)) {
				_loopMap.get(name).stop();
				_loopMap.get(name).release();
				_loopMap.remove(name);
			} else if (_streamMap.containsKey(name)) {
				_pool.stop(_streamMap.get(name));
			}
		}
	}

	/**
	 * Unlike stop, a paused loop player stays in the map, so resume can restart it from the point
	 * where it paused.
	 */
	public static void pause(String name) {
		if (_enable) {
			if (_loopMap.containsKey(name)) {
				_loopMap.get(name).pause();
			} else if (_streamMap.containsKey(name)) {
				_pool.pause(_streamMap.get(name));
			}
		}
	}

	public static void resume(String name) {
		if (_enable)
		{
		if (_loopMap.containsKey(name)) {
			_loopMap.get(name).start();
		} else if (_streamMap.containsKey(name)) {
			_pool.resume(_streamMap.get(name));
		}
		}
	}

}
