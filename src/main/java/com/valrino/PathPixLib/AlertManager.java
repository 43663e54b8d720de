/*
 * Shows at most one game alert dialog at a time and remembers which kind is open. showMessage
 * first dismisses any current dialog, then builds an AlertBox whose text, buttons, width and
 * cancel behavior depend on the AlertType, and shows it. dismiss drops the dialog and resets the
 * type to NULL. Each AlertType carries mutable title and message strings, and its membership in
 * two static sets decides whether it may be shown and whether the user can cancel it. The window
 * background is static, set through Companion.initState and shared by every manager.
 */
package com.valrino.PathPixLib;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.Button;

import com.valrino.PixLib.AlertBox;

import java.util.EnumSet;

public final class AlertManager
{
    private boolean persistent;
    private boolean hideable;
    /**
     * cancelable decides, through isCancelable, whether back press and outside touch close the
     * dialog; resetFlags, setCompletionFlags and setErrorFlags each set all three flags together.
     */
    private boolean cancelable;
    private AlertBox dialog;
    /**
     * Kind of the dialog last shown; NULL whenever no dialog is held, because dismiss resets it.
     */
    private AlertType type;
    // window background handed to every new dialog, taken once from GameUtil
    private static int windowBackground;
    public static final Companion companion;

    static {
        companion = new Companion();
    }

    /**
     * Starts with no dialog and type NULL; persistent keeps its default of false.
     */
    public AlertManager() {
        this.type = AlertType.NULL;
        this.cancelable = true;
        this.hideable = true;
    }

    public static final void setWindowBackground(int n) {
        windowBackground = n;
    }

    public static final int getWindowBackground() {
        return windowBackground;
    }

    private final void resetFlags() {
        this.cancelable = true;
        this.hideable = true;
        this.persistent = false;
    }

    /**
     * Applied after the type flags for WOW and BUYNAG; both are already in the cancelable set, so
     * cancelable stays true.
     */
    private final void setCompletionFlags() {
        this.cancelable = true;
        this.hideable = true;
        this.persistent = true;
    }

    /**
     * Used for types outside the cancelable set (RESTART, NOERRORS, FIXIT and NULL), so back press
     * and outside touch do not close the dialog.
     */
    private final void setErrorFlags() {
        this.cancelable = false;
        this.persistent = true;
        this.hideable = true;
    }

    public final AlertType getType() {
        return this.type;
    }

    /**
     * Passes a null message, so the dialog uses the built-in text or the text stored on the type.
     */
    public final void show(PuzzleActivity activity, AlertType alertType, DialogInterface.OnClickListener callback) {
        this.showMessage(activity, alertType, null, callback);
    }

    public final void showMessage(PuzzleActivity activity, final AlertType type, String message, DialogInterface.OnClickListener callback) {
        // Dismissing first keeps at most one dialog open, and a disabled type still leaves the
        // manager empty with type NULL. For example, asking for BUYNAG before it is enabled closes
        // any open alert and shows nothing.
        this.dismiss();
        if (!type.isEnabled()) {
            return;
        }
        final AlertBox alertDialog = new AlertBox((Activity)activity);
        // The casts require the activity to implement both listener interfaces; otherwise a
        // ClassCastException is thrown before anything is shown.
        alertDialog.setOnDismissListener((DialogInterface.OnDismissListener)activity);
        alertDialog.setOnCancelListener((DialogInterface.OnCancelListener)activity);
        this.dialog = alertDialog;
        this.type = type;
        // The tag holds the constant's name, which Lookup.fromName can turn back into the type.
        alertDialog.setTag(this.type.name());
        alertDialog.setWindowBackground(windowBackground);
        // Cancelability comes from the type's set first; WOW and BUYNAG override it below with the
        // completion flags.
        if (this.type.isCancellable()) {
            this.resetFlags();
        } else {
            this.setErrorFlags();
        }
        // wide dialogs take 85% of the screen width, the rest 75%
        boolean wide = false;
        switch (this.type) {
            case NULL: {
                wide = true;
                break;
            }
            case NOERRORS: {
                alertDialog.setTitle("PERFECT!");
                alertDialog.setMessage("Great job! Keep up the good work.");
                alertDialog.setPositiveButton("OK", callback);
                break;
            }
            case FIXIT: {
                alertDialog.setTitle("OOPS!");
                alertDialog.setMessage("This is not quite right.\n\nTouch the 'FIX IT' button to remove all incorrect paths.");
                alertDialog.setNegativeButton("FIX IT", callback);
                alertDialog.setPositiveButton("Cancel", callback);
                wide = true;
                break;
            }
            case RESTART: {
                alertDialog.setTitle("RESET PUZZLE");
                alertDialog.setMessage("WARNING!!!!!\nThis puzzle will be restarted from the beginning.\n\nYour progress will be lost.");
                alertDialog.setPositiveButton("Cancel", null);
                alertDialog.setNegativeButton("RESTART", callback);
                wide = true;
                break;
            }
            case HOWTOPLAY: {
                // Text stored with setTitleAndMessage replaces the built-in text. Title and
                // message fall back separately, so a custom title can appear with the default
                // rules.
                String title = this.type.getTitle();
                if (title == null) {
                    title = "Draw paths between pairs of matching colored numbers.";
                }
                alertDialog.setTitle(title);
                String text = this.type.getMessage();
                if (text != null) {
                    alertDialog.setMessage(text);
                    alertDialog.setNegativeButton("Help", callback);
                    alertDialog.setPositiveButton("OK", callback);
                    wide = true;
                    break;
                }
                alertDialog.setMessage("The length of each path must equal the numbers you are connecting.  There is only one way to complete all the paths.  Every cell will have a path through it when you are done.\nNEED TO ERASE?\nDouble tap on a path or partial path, or draw backwards from one end.");
                alertDialog.setNegativeButton("Help", callback);
                alertDialog.setPositiveButton("OK", callback);
                wide = true;
                break;
            }
            case HOWTOSCROLL: {
                alertDialog.setTitle("Need to scroll?");
                alertDialog.setMessage("Use one finger. Touch any cell WITHOUT A NUMBER and drag.\n\nOr try using the +/- button. Touch it to zoom out to see the entire puzzle. Then touch the puzzle where you want to play next.");
                alertDialog.setNegativeButton("Help", callback);
                alertDialog.setPositiveButton("OK", callback);
                wide = true;
                break;
            }
            case HOWTOFLASH: {
                alertDialog.setTitle("Need help finding empty cells?");
                alertDialog.setMessage("The flashlight appears when there are only a few cells to go. Touch the rising sun button (in the middle of the bottom toolbar). All empty cells will blink pink and green. Touch a blinking cell to go directly to that point in the puzzle.");
                alertDialog.setPositiveButton("OK", callback);
                wide = true;
                break;
            }
            case USEBRIGHTRINGS: {
                alertDialog.setTitle("Those colors don't match.");
                alertDialog.setMessage("You can add bright colored rings to make it easier to tell the difference between close colors.\n\nGo to Settings (gear wheel icon) and select 'bright'.");
                alertDialog.setPositiveButton("OK", callback);
                wide = true;
                break;
            }
            case WOW: {
                alertDialog.setTitle("WOW!!!!!!");
                alertDialog.setMessage("Congratulations!\nYou have solved ALL of the puzzles.\n\nFind more PathPix puzzles\nand more picture logic games from Brightleaf Studio.");
                alertDialog.setNegativeButton("Find more!", callback);
                alertDialog.setPositiveButton("CANCEL", callback);
                this.setCompletionFlags();
                wide = true;
                break;
            }
            case BUYNAG: {
                alertDialog.setTitle(this.type.getTitle());
                alertDialog.setMessage(this.type.getMessage());
                alertDialog.setNegativeButton("Buy PathPix", callback);
                alertDialog.setPositiveButton("Later", callback);
                this.setCompletionFlags();
                break;
            }
            // These types take all their text from setTitleAndMessage; nothing here supplies a
            // default.
            case WHITESPACE: 
            case ALICEBOOK: {
                alertDialog.setTitle(this.type.getTitle());
                alertDialog.setMessage(this.type.getMessage());
                alertDialog.setPositiveButton("OK", callback);
                wide = true;
            }
        }
        // dialog was assigned above, so isCancelable reflects only the flag here; the same value
        // governs back press and outside touch.
        alertDialog.setCancelable(this.isCancelable());
        alertDialog.setCanceledOnTouchOutside(this.isCancelable());
        float widthFraction = wide ? 0.85f : 0.75f;
        // The width is the screen fraction capped at 2.5 inches in pixels. On a 1000 px wide
        // screen a wide dialog asks for 850 px and a narrow one 750 px, and the smaller of that
        // and the 2.5-inch value is used.
        alertDialog.setWidth(Math.min(Math.round(activity.getScreenParams().getWidth() * widthFraction), activity.getScreenParams().inchesToPx(2.5f)));
        alertDialog.setCentering(true, true);
        alertDialog.show();
        // Button styling runs after show; the null checks skip it if no negative button is
        // returned.
        switch (this.type) {
            case RESTART: 
            case FIXIT: {
                // destructive action: red, bold button
                Button button = alertDialog.getNegativeButton();
                if (button != null) {
                    button.setTextColor(Color.RED);
                }
                Button button2 = alertDialog.getNegativeButton();
                if (button2 != null) {
                    button2.setTypeface(Typeface.DEFAULT_BOLD);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * False whenever no dialog is held, whatever the flag says.
     */
    public final boolean isCancelable() {
        return this.dialog != null && this.cancelable;
    }

    public final boolean isShowing() {
        AlertBox alertBox = this.dialog;
        return alertBox != null && alertBox.isShowing();
    }

    /**
     * Works when nothing is open: it dismisses only a showing dialog, but it always drops the
     * reference and resets the type to NULL.
     */
    public final void dismiss() {
        if (this.isShowing()) {
            AlertBox alertBox = this.dialog;
            if (alertBox != null) {
                alertBox.dismiss();
            }
        }
        this.dialog = null;
        this.type = AlertType.NULL;
    }

    public static final class Companion {
        /**
         * Copies the shadow color into the shared background only while that background is still
         * 0, then calls onReset; once it is set, later calls return at once. A shadow color of 0
         * leaves it unset, so the next call repeats both steps.
         */
        public final void initState(GameUtil util) {
            if (AlertManager.getWindowBackground() != 0) {
                return;
            }
            AlertManager.setWindowBackground(util.getShadowColor());
            util.onReset();
        }

        private Companion() {
        }
    }

    public static enum AlertType {
        NULL,
        RESTART,
        HOWTOPLAY,
        HOWTOSCROLL,
        HOWTOFLASH,
        USEBRIGHTRINGS,
        WOW,
        NOERRORS,
        FIXIT,
        BUYNAG,
        WHITESPACE,
        ALICEBOOK;

        public static final Lookup Companion;
        /**
         * Text is stored per constant and lasts as long as the process, since enum constants are
         * singletons; it stays null until setTitleAndMessage is called.
         */
        private String title;
        private String message;
        private static final EnumSet<AlertType> cancelableTypes;
        private static final EnumSet<AlertType> enabledTypes;

        static {
            Companion = new Lookup();
            // By default BUYNAG, WHITESPACE and ALICEBOOK are cancelable but not enabled, so they
            // show nothing until setEnabled(true) is called on them.
            cancelableTypes = EnumSet.of(HOWTOPLAY, HOWTOSCROLL, HOWTOFLASH, USEBRIGHTRINGS, WHITESPACE, ALICEBOOK, BUYNAG, WOW);
            enabledTypes = EnumSet.of(RESTART, HOWTOPLAY, HOWTOSCROLL, HOWTOFLASH, USEBRIGHTRINGS, NOERRORS, FIXIT, WOW);
        }

        public final String getTitle() {
            return this.title;
        }

        public final void setTitleAndMessage(String title, String message) {
            this.title = title;
            this.message = message;
        }

        public final void setEnabled(boolean enable) {
            // NULL can never join the enabled set, so showing NULL only dismisses the current
            // dialog.
            if (this == NULL) {
                return;
            }
            if (enable) {
                enabledTypes.add(this);
            } else {
                enabledTypes.remove(this);
            }
        }

        public final String getMessage() {
            return this.message;
        }

        public final boolean isCancellable() {
            return cancelableTypes.contains(this);
        }

        public final boolean isEnabled() {
            return enabledTypes.contains(this);
        }

        public static final class Lookup {
            /**
             * Scans the constants by exact, case-sensitive name, and an unknown or null name
             * returns missing. For example, fromName("FIXIT", NULL) gives FIXIT and
             * fromName("fixit", NULL) gives NULL.
             */
            public final AlertType fromName(String name, AlertType missing) {
                AlertType[] alertTypes = AlertType.values();
                int count = alertTypes.length;
                AlertType alertType = null;
                for (int i = 0; i < count; ++i) {
                    if (alertTypes[i].name().equals(name)) {
                        alertType = alertTypes[i];
                        break;
                    }
                }
                if (alertType == null) {
                    alertType = missing;
                }
                return alertType;
            }

            private Lookup() {
            }
        }

    }

}
