/*
 * A base settings screen for volume and ring sound, where a subclass supplies the views through
 * initLayout() and this class wires their behavior. In onCreate the views are bound to listeners,
 * and the ring chooser and volume bar are filled from the stored ringtone and the current
 * SoundManager volume. The volume buttons and the seek bar meet in onProgressChanged, which maps a
 * bar position onto the 0..10 volume and writes it to SoundManager. onPause writes the volume and
 * any chosen ringtone back to DefaultPuzzleProgress.
 */
package com.valrino.PathPixLib;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.valrino.PixLib.SoundManager;
import java.util.Objects;

/**
 * Subclasses must implement initLayout() and return views that all belong to their inflated
 * layout.
 */
public abstract class SettingsActivity extends PuzzleActivity {
	/**
	 * Holds the settings views plus the radio button ids for the muted, bright and faded ring
	 * choices. Subclasses build it once in initLayout().
	 */
	@SuppressWarnings("JavaDoc")
	public static final class LayoutData {
		@NonNull
		private final Button okButton;
		@NonNull
		private final Button moreGamesButton;
		@NonNull
		private final RadioGroup ringGroup;
		@IdRes
		private final int mutedId;
		@IdRes
		private final int brightId;
		@IdRes
		private final int fadedId;
		@NonNull
		private final SeekBar volBar;
		@NonNull
		private final ImageButton upButton;
		@NonNull
		private final ImageButton downButton;
		@NonNull
		private final ImageButton backButton;
		@NonNull
		private final ImageButton helpButton;

		public LayoutData(@NonNull final Button okButton, @NonNull final Button moreGamesButton,
		           @NonNull final RadioGroup ringGroup, @IdRes final int mutedId,
		           @IdRes final int brightId, @IdRes final int fadedId,
		           @NonNull final SeekBar volBar,
		           @NonNull final ImageButton upButton, @NonNull final ImageButton downButton,
		           @NonNull final ImageButton backButton,
		           @NonNull final ImageButton helpButton) {
			this.okButton = okButton;
			this.moreGamesButton = moreGamesButton;
			this.ringGroup = ringGroup;
			this.mutedId = mutedId;
			this.brightId = brightId;
			this.fadedId = fadedId;
			this.volBar = volBar;
			this.upButton = upButton;
			this.downButton = downButton;
			this.backButton = backButton;
			this.helpButton = helpButton;
		}

		@NonNull
		public Button getOkButton() {
			return okButton;
		}

		@NonNull
		public Button getMoreGamesButton() {
			return moreGamesButton;
		}

		@NonNull
		public RadioGroup getRingGroup() {
			return ringGroup;
		}

		@IdRes
		public int getMutedId() {
			return mutedId;
		}

		@IdRes
		public int getBrightId() {
			return brightId;
		}

		@IdRes
		public int getFadedId() {
			return fadedId;
		}

		@NonNull
		public SeekBar getVolBar() {
			return volBar;
		}

		@NonNull
		public ImageButton getUpButton() {
			return upButton;
		}

		@NonNull
		public ImageButton getDownButton() {
			return downButton;
		}

		@NonNull
		public ImageButton getBackButton() {
			return backButton;
		}

		@NonNull
		public ImageButton getHelpButton() {
			return helpButton;
		}

		@Override
		public String toString() {
			return "LayoutData(okButton=" + this.okButton + ", moreGamesButton="
					+ this.moreGamesButton + ", ringGroup=" + this.ringGroup + ", mutedId="
					+ this.mutedId + ", brightId=" + this.brightId + ", fadedId=" + this.fadedId
					+ ", volBar=" + this.volBar + ", upButton=" + this.upButton + ", downButton="
					+ this.downButton + ", backButton=" + this.backButton + ", helpButton="
					+ this.helpButton + ")";
		}

		@Override
		public int hashCode() {
			// Fields are mixed with the multiplier 31 in declaration order, and the three radio
			// ids are added as raw ints.
			int PRIME = 31;
			int result = 0;
			result = (result * PRIME) + (this.okButton == null ? 0 : this.okButton.hashCode());
			result = (result * PRIME) + (this.moreGamesButton == null ? 0 : this.moreGamesButton
					.hashCode());
			result = (result * PRIME) + (this.ringGroup == null ? 0 : this.ringGroup.hashCode());
			result = (result * PRIME) + this.mutedId;
			result = (result * PRIME) + this.brightId;
			result = (result * PRIME) + this.fadedId;
			result = (result * PRIME) + (this.volBar == null ? 0 : this.volBar.hashCode());
			result = (result * PRIME) + (this.upButton == null ? 0 : this.upButton.hashCode());
			result = (result * PRIME) + (this.downButton == null ? 0 : this.downButton.hashCode());
			result = (result * PRIME) + (this.backButton == null ? 0 : this.backButton.hashCode());
			result = (result * PRIME) + (this.helpButton == null ? 0 : this.helpButton.hashCode());
			return result;
		}

		@Override
		public boolean equals(@Nullable final Object o) {
			// Every field is compared, so two holders are equal only when all eleven views and ids
			// match.
			if (o == this) {
				return true;
			} else if (!(o instanceof LayoutData)) {
				return false;
			}
			final LayoutData other = (LayoutData) o;
			if (!Objects.equals(this.okButton, other.okButton)) {
				return false;
			} else if (!Objects.equals(this.moreGamesButton, other.moreGamesButton)) {
				return false;
			} else if (!Objects.equals(this.ringGroup, other.ringGroup)) {
				return false;
			} else if ((this.mutedId != other.mutedId) || (this.brightId != other.brightId) ||
			           (this.fadedId != other.fadedId)) {
				return false;
			} else if (!Objects.equals(this.volBar, other.volBar)) {
				return false;
			} else if (!Objects.equals(this.upButton, other.upButton)) {
				return false;
			} else if (!Objects.equals(this.downButton, other.downButton)) {
				return false;
			} else if (!Objects.equals(this.backButton, other.backButton)) {
				return false;
			} else {
				return Objects.equals(this.helpButton, other.helpButton);
			}
		}
	}

	/**
	 * Both fields stay unset until onCreate runs, and the listeners below read lData, so they must
	 * not fire before then.
	 */
	@NonNull
	private LayoutData lData;
	@NonNull
	private ThemeRadioGroup ringChooser;

	@Override
	protected void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be built before anything below, since each later step reads views from
		// lData.
		lData = initLayout();

		lData.getBackButton().setOnClickListener(getCloseClickListener());
		lData.getHelpButton().setOnClickListener(getHelpClickListener());
		lData.getOkButton().setOnClickListener(getCloseClickListener());
		lData.getMoreGamesButton().setOnClickListener(moreGamesListener);
		//set the ring tone to the current theme
		ringChooser = new ThemeRadioGroup(lData, DefaultPuzzleProgress.instance.getRingtone
				());
		ringChooser.setTheme(DefaultPuzzleProgress.instance.getRingtone());
		//when we exit this activity, we check the value of the theme chooser again
		lData.getDownButton().setOnClickListener(volumeButtonListener);
		lData.getUpButton().setOnClickListener(volumeButtonListener);
		// The bar starts at the same fraction of its maximum as the volume is of 10. For example,
		// volume 7 with a max of 100 gives round(0.7 * 100) = 70.
		lData.getVolBar().setProgress(Math.round(
				((float) SoundManager.instance.getVolume() / 10.0f) * lData
						.getVolBar().getMax()));
		lData.getVolBar().setOnSeekBarChangeListener(volumeBarListener);
	}

	@NonNull
	protected abstract LayoutData initLayout();

	private final View.OnClickListener moreGamesListener = new View
			.OnClickListener() {
		@Override
		public final void onClick(@NonNull final View v) {
			// Clicks are ignored while isActive() is false, and the two click listeners below do
			// the same.
			if (!isActive()) {
				return;
			}
			SettingsActivity.this.getUtil().getStoreLink().openStore(SettingsActivity.this);
		}
	};
	private final View.OnClickListener volumeButtonListener = new View
			.OnClickListener() {
		@Override
		public final void onClick(@NonNull final View v) {
			if (!isActive()) {
				return;
			}
			// A view whose id is not the up button's counts as a down press.
			final boolean isUp = v.getId() == lData.getUpButton().getId();
			// Each press moves the bar by 10 progress units from the volume scaled by 10. With a
			// max of 100, volume 7 and an up press give 80, which onProgressChanged maps back to
			// volume 8. A down press at volume 0 gives -10, which is clamped to 0.
			int newProgress = SoundManager.instance.getVolume() * 10 + (isUp ? 10 : -10);
			final int maxValue = lData.getVolBar().getMax();
			if (newProgress < 0) {
				newProgress = 0;
			} else if (newProgress > maxValue) {
				newProgress = maxValue;
			}
			// Setting the progress calls onProgressChanged with fromUser false, and that is what
			// updates SoundManager. The sound is then played here so the press gives audible
			// feedback.
			lData.getVolBar().setProgress(newProgress);
			SoundManager.instance.play(PPApplication.getInstance()
					.getApplicationContext(), SoundEffect.COMPLETEDPATH);
		}
	};
	private final SeekBar.OnSeekBarChangeListener volumeBarListener = new SeekBar
			.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(@NonNull final SeekBar seekBar, final int progress, final boolean
				fromUser) {
			// Only user drags are blocked while inactive, so changes made in code still go
			// through.
			if (fromUser && !isActive()) {
				return;
			}
			// The bar is pulled back into 0..max when it reports a value outside it.
			final int maxVol = seekBar.getMax();
			if (progress > maxVol) {
				seekBar.setProgress(maxVol);
			} else if (progress < 0) {
				seekBar.setProgress(0);
			}
			// map the bar position onto the 0..10 volume scale
			final int vol = Math.round(((float) progress * 10.0f) / ((float) (maxVol)));
			// While a drag stays inside the same volume step, nothing is written and no sound
			// plays.
			if (vol == SoundManager.instance.getVolume()) {
				return;
			}
			SoundManager.instance.setVolume(vol);
			// Only drags play the preview sound here, because the button listener plays its own
			// after setting the bar.
			if (!fromUser) {
				return;
			}
			SoundManager.instance.play(PPApplication.getInstance()
					.getApplicationContext(), SoundEffect.COMPLETEDPATH);
		}

		@Override
		public void onStartTrackingTouch(@NonNull final SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(@NonNull final SeekBar seekBar) {
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// The volume is saved on every pause. The ringtone is saved only when the chooser returns
		// a non-null type, otherwise the stored one stays as it was.
		DefaultPuzzleProgress.instance.setVolFactor(SoundManager.instance.getVolume());
		final PuzzleProgress.RingtoneType rType = ringChooser.getTheme();
		if (rType != null) {
			DefaultPuzzleProgress.instance.setRingtone(rType);
		}
	}
}
