package com.valrino.PixLib;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import java.util.ArrayList;
import java.util.EnumSet;

/**
 * Этот класс предоставляет стандартные возможности {@link SoundPool},
 * упрощает доступ к ним, а также добавляет возможности локального управления
 * звуком (громкость будет корректна только в рамках приложения).
 *
 * Общие ключевые методы:
 * <ul>
 * <li> {@link #setup(Context, int[], int)} - приготовить пул для звуков и задать список
 * звуковых ресурсов. Вызывается перед первым использованием;
 * <li> {@link #release()} - выгрузить все загруженные звуки и освободить пул;
 * <li>{@link #play(Context, Enum)} - воспроизвести звук
 * <li>{@link #getVolume()}, {@link #setVolume(int)} - громкость от 0 до 10
 * </ul>
 *
 * Особенности использования пулов:
 * <ul>
 * <li> заранее подготавливать пулы через {@link #setup(Context, int[], int)},
 * <li> не нужно подгружать звуки (они сами подгружаются)
 * </ul>
 */
public final class SoundManager implements SoundPool.OnLoadCompleteListener {

	/**
	 * All pool state is static, so this single instance shares it with every caller.
	 */
	public static final SoundManager instance = new SoundManager();


	private enum EntryState {
		UNKNOWN, LOADING, LOADED, ERROR
	}


	private static final class SoundEntry {

		private int resourceId;

		private EntryState state;

		private int loadId;

		private int streamId;

		@SuppressWarnings("SameParameterValue")
		public SoundEntry(int resourceId) {
			state = EntryState.UNKNOWN;
			loadId = -1;
			streamId = -1;
			this.resourceId = resourceId;
		}

	}




	private static SoundPool soundPool;
	private static int volume = 5; // 0-10


	private static final EnumSet<EntryState> loadingStates = EnumSet.of(EntryState.LOADING, EntryState.LOADED);
	private static final ArrayList<SoundEntry> sounds = new ArrayList<>();


	public enum ManagerState { NEW, SETTINGUP, OK }
	private static ManagerState state = ManagerState.NEW;


	public int getVolume() {
		return volume;
	}

	/**
	 * @param volume приводится к пределам {@code 0 <= volume <= 10}.
	 */
	public void setVolume(int volume) {
		if (volume <= 0) {
			volume = 0;
		} else if (volume >= 10) {
			volume = 10;
		}
		SoundManager.volume = volume;
	}


	@SuppressWarnings("SameParameterValue")
	public void pause(long ms) {
		if (ms <= 0)
			return;

		try {
			Thread.sleep(ms, 0);
		} catch (InterruptedException ignore) {
		}
	}


	/**
	 * воспроизвести звук заданного ресурса
	 * @param ctx текущий контекст
	 * @param e элемент перечисления, порядковый номер которого задаёт звук
	 */
	public void play(Context ctx, Enum<?> e) {
		play(ctx, e.ordinal());
	}
    public void play (Context ctx, int entryId) {
        if (soundPool != null) {
            // entryId must be an index into the list given to setup. An Enum used by play must
            // list its constants in the same order.
            final SoundEntry e = sounds.get(entryId);
            if (e.state != EntryState.LOADED) {
                // The load finishes through onLoadComplete. This call plays only if the load is
                // done after the 200 ms wait; otherwise it returns silently and a later call
                // plays.
                loadSound(ctx, entryId);
                pause(200);
            }

            if (e.state != EntryState.LOADED) {
                return;
            }

            if (volume <= 0) {
                return;
            }

            // Left and right channels get the same curved volume, at priority 1, with no loop and
            // normal rate.
            e.streamId = soundPool.play(e.loadId, getCurrentVolume(), getCurrentVolume(),
                                                      1, 0, 1.0f);
        }
    }



	/**
	 * "Очистить" пул звуков - это выгрузить все звуки и
	 * полностью его утилизировать.
	 */
	public void release() {
		// Entries must be unloaded while the pool still exists, because unloadSound does nothing
		// without it.
		unloadAll();
		if (soundPool != null) {
			soundPool.release();
			soundPool.setOnLoadCompleteListener(null);
			soundPool = null;
		}
		state = ManagerState.NEW;
		// The list is cleared last because unloading looks entries up in it by index.
		sounds.clear();
	}

	/**
	 * Остановить все звуки
	 */
	public void stopAll() {
		if (soundPool != null) {
			for (SoundEntry soundEntry : sounds) {
				// Entries that were never played still hold streamId -1.
				soundPool.stop(soundEntry.streamId);
			}
		}
	}


    public void setup(Context app, int[] resids, int currentVolume) {
        // createPool calls release first, which empties the list. Calling setup again therefore
        // replaces the sounds instead of adding to them.
        createPool();
        for (int i = 0; i < resids.length; i++) {
            sounds.add(new SoundEntry(resids[i]));
        }
        setVolume(currentVolume);
        loadAll(app);
        state = ManagerState.OK;
    }



	public boolean isNew() {
	    return state == ManagerState.NEW;
	}


	@Override
	public void onLoadComplete(SoundPool sp, int sampleId, int status) {
		// можно подсчитывать все незагруженные звуки, и на 0 можно дать сигнал об окончании загрузки.
		for (SoundEntry e: sounds) {
			if (e.loadId == sampleId) {
				// A SoundPool status of 0 means the sample loaded.
				e.state = status == 0 ? EntryState.LOADED : EntryState.ERROR;
				break;
			}
		}
	}




	////////////////////////
	//    Private part    //
	////////////////////////

	private SoundManager() {
	}


	private void createPool () {
		// All sounds
		release();
		AudioAttributes audioAttributes = null;
		// From Lollipop on, the pool is built with game usage attributes. Older versions use the
		// constructor on the music stream. Both allow at most 4 streams at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			audioAttributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_GAME)
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.build();
		}

		if (audioAttributes != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				soundPool = new SoundPool.Builder()
						.setAudioAttributes(audioAttributes)
						.setMaxStreams(4)
						.build();
			} else {
				audioAttributes = null;
			}
		}

		if (audioAttributes == null) {
			// Устаревший, но рабочий метод создания SoundPool
			soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		}

		if (soundPool != null) {
			soundPool.setOnLoadCompleteListener(this);
		}
	}


	private void unloadAll() {
		for (int i = 0; i < sounds.size(); i++) {
			unloadSound(i);
		}
	}



	private void loadAll(Context ctx) {
		for (int i = 0; i < sounds.size(); i++) {
			loadSound(ctx, i);
		}
	}





	/**
	 * Выгрузить звук из пула
	 * @param id номер звука в списке
	 */
	private void unloadSound(int id) {
		if (soundPool != null) {
			final SoundEntry e = sounds.get(id);
			// Only loaded samples are unloaded. Entries in any other state are left as they are.
			if (e.state != EntryState.LOADED) {
				return;
			}
			soundPool.unload(e.loadId);
			e.state = EntryState.UNKNOWN;
			e.loadId = -1;
		}
	}

	/**
	 * Загрузить звук в пул
	 * @param ctx текущий контекст
	 * @param id номер звука в списке
	 */
	private void loadSound(Context ctx, int id) {
		if (soundPool != null) {
			SoundEntry e = sounds.get(id);
			// Entries that are loading or loaded are skipped, so repeated play calls do not queue
			// duplicate loads. Entries in UNKNOWN or ERROR are tried again.
			if (loadingStates.contains(e.state)) {
				return;
			}
			// An entry with no positive resource id never loads, so play stays silent for it.
			if (e.resourceId <= 0) {
				return;
			}

			e.loadId = soundPool.load(ctx, e.resourceId, 1);
			e.state = EntryState.LOADING;
		}
	}



	private float volumeCurve(int vol) {
		float norm = (float) vol / 10;
		// Maps 0..10 to 0..1 on a curve. Example: 5 gives (0.25 + 0.5) / 2 = 0.375, and 10 gives
		// 1.
		return ((norm*norm)+norm) / 2.0f;
	}

	/**
	 * На основе {@link #getVolume()} вычисляет громкость каналов воспроизведения звуков
	 * @return значение, которое можно непосредственно задать в {@link SoundPool#play(int, float, float, int, int, float)}
	 */
	private float getCurrentVolume() {
		return volumeCurve(volume);
	}
}
