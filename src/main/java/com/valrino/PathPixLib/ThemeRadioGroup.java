/*
 * Keeps a RadioGroup in step with a PuzzleProgress.RingtoneType by pairing MUTED, BRIGHT and FADED
 * with button ids taken from the settings layout data. The constructor checks the button for the
 * starting type, getTheme maps the checked id back to a type, and setTheme moves the check only
 * when the requested type differs from the current one.
 */
package com.valrino.PathPixLib;

import android.widget.RadioGroup;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ThemeRadioGroup {
    private final int mutedId;
    private final int brightId;
    private final int fadedId;
    private final RadioGroup radioGroup;

    public ThemeRadioGroup(
            @NotNull SettingsActivity.LayoutData lData,
            @NotNull PuzzleProgress.RingtoneType initrt) {
        this.radioGroup = lData.getRingGroup();
        this.mutedId = lData.getMutedId();
        this.brightId = lData.getBrightId();
        this.fadedId = lData.getFadedId();

        radioGroup.check(idForTheme(initrt));
    }

    /**
     * Gives null when the checked id matches none of the three, as with -1 when nothing is
     * checked.
     */
    private @Nullable PuzzleProgress.RingtoneType themeForId(int id) {
        if (id == mutedId) {
            return PuzzleProgress.RingtoneType.MUTED;
        } else if (id == brightId) {
            return PuzzleProgress.RingtoneType.BRIGHT;
        } else if (id == fadedId) {
            return PuzzleProgress.RingtoneType.FADED;
        } else {
            return null;
        }
    }

    /**
     * Null or any type other than the three yields 0.
     */
    private int idForTheme(@Nullable PuzzleProgress.RingtoneType rt) {
        if (rt != null) {
            switch (rt) {
                case MUTED:
                    return mutedId;
                case BRIGHT:
                    return brightId;
                case FADED:
                    return fadedId;
                default:
                    break;
            }

        }
        return 0;
    }

    public final @Nullable PuzzleProgress.RingtoneType getTheme() {
        return themeForId(radioGroup.getCheckedRadioButtonId());
    }

    public final void setTheme(@NotNull PuzzleProgress.RingtoneType rt) {
        if (rt == getTheme()) {
            return;
        }

        // Clearing first removes the old check before the new button is checked.
        radioGroup.clearCheck();
        radioGroup.check(idForTheme(rt));
    }
}
