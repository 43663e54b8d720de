/*
 * Base for a puzzle-selection screen. The subclass's initLayout returns the views, texts and
 * per-range button data, and onCreate wires up every listener, indexes the range buttons by view
 * id and styles each one as solved or unsolved. A click on the last-seen button or on a range
 * button resolves to a puzzle number. A positive number starts the Select screen with that number
 * under "puzznum" and finishes this activity. layoutData and buttonMap are set only in onCreate,
 * and click handling relies on both.
 */
package com.valrino.PathPixLib;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;

public abstract class PuzzleActivity3 extends PuzzleActivity {
    /**
     * Set once in onCreate from initLayout. Later, updateButtons and openPuzzle read it.
     */
    private LayoutData layoutData;
    /**
     * Maps a view id to its ButtonInfo so that openPuzzle can find the range behind a clicked
     * view. If two buttons share an id, the later put overwrites the earlier one, and both then
     * open the same range.
     */
    private SparseArray<ButtonInfo> buttonMap;

    /**
     * Called exactly once, from onCreate after super.onCreate. It must return a non-null value,
     * because onCreate dereferences it straight away and the help, options and last-seen buttons
     * must exist.
     */
    protected abstract LayoutData initLayout();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any wiring below, because every later step reads layoutData.
        layoutData = initLayout();

        layoutData.getHelpButton().setOnClickListener(getHelpClickListener());
        layoutData.getOptionsButton().setOnClickListener(getOptionsClickListener());
        // The last-seen button uses the same listener as the range buttons. openPuzzle tells it
        // apart by comparing view identity, not by looking it up in buttonMap.
        layoutData.getLastseenButton().setOnClickListener(clickListener);

        int size = layoutData.getIbData().size();
        // The list size is only a capacity hint; entries are added in the loop.
        buttonMap = new SparseArray<>(size);

        for (ButtonInfo info: layoutData.getIbData()) {
            buttonMap.put(info.getButton().getId(), info);
            info.getButton().setOnClickListener(clickListener);
        }

        // The table-of-contents help and buy buttons are optional. LayoutData does not null-check
        // them, so each is wired only when present.
        Button htb = layoutData.getTocHelpButton();
        if (htb != null) {
            htb.setOnClickListener(getHelpClickListener());
        }
        Button bb = layoutData.getTocBuyButton();
        if (bb != null) {
            bb.setOnClickListener(getPrimaryActionClickListener());
        }

        // Runs last, after every listener is attached, so each button shows the progress as it
        // stands when the screen is created.
        updateButtons();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Asks the VM for a collection after teardown; the VM may ignore the request.
        System.gc();
    }

    /**
     * Describes one range button. number is the first puzzle opened on click and, together with
     * limit, is passed to isRangeSolved. It keeps two complete text, color and shadow sets, one
     * for unsolved and one for solved. backgroundRes is not a constructor argument: it starts at 0
     * and is filled in by updateButtons.
     */
    public static final class ButtonInfo {
        private Button button;
        private int number, limit, backgroundRes;
        private String normalText;
        private int normalTextColor;
        private ShadowData normalStyle;
        private String selectedText;
        private int selectedTextColor;
        private ShadowData selectedStyle;

        public ButtonInfo(Button button, int number, int limit, String normalText, int normalTextColor,
                ShadowData normalStyle, String selectedText, int selectedTextColor, ShadowData selectedStyle) {
            this.button = button;
            this.number = number;
            this.limit = limit;
            this.normalText = normalText;
            this.normalTextColor = normalTextColor;
            this.normalStyle = normalStyle;
            this.selectedText = selectedText;
            this.selectedTextColor = selectedTextColor;
            this.selectedStyle = selectedStyle;
        }

        public final Button getButton() {
            return button;
        }

        /**
         * updateButtons calls this and then reads the value back through getBackgroundRes to apply
         * it.
         */
        public final void setBackgroundRes(int p) {
            backgroundRes = p;
        }

        public final int getNumber() {
            return number;
        }

        public final int getLimit() {
            return limit;
        }

        public final int getBackgroundRes() {
            return backgroundRes;
        }

        public final String getNormalText() {
            return normalText;
        }

        public final int getNormalTextColor() {
            return normalTextColor;
        }

        public final ShadowData getNormalStyle() {
            return normalStyle;
        }

        public final String getSelectedText() {
            return selectedText;
        }

        public final int getSelectedTextColor() {
            return selectedTextColor;
        }

        public final ShadowData getSelectedStyle() {
            return selectedStyle;
        }
    }

    /**
     * Refreshes the last-seen label and restyles every range button from DefaultPuzzleProgress.
     * Both branches set the background, text, shadow and text color, so a button that moves
     * between solved and unsolved keeps no styling from its earlier state.
     */
    private void updateButtons() {
        int lastSeen = DefaultPuzzleProgress.instance.getLastSeen();

        String label;
        Button lsb = layoutData.getLastseenButton();
        // Puzzle 1 uses the fixed text. Any other last-seen puzzle number is passed to the format
        // in the default locale.
        if (lastSeen == 1) {
            label = layoutData.getLastseenText();
        } else {
            String fld = layoutData.getLastseenTextFmt();
            label = String.format(fld, lastSeen);
        }
        lsb.setText(label);

        // For example, a button with number 1 and limit 20 gets the finished background and
        // selected look only when isRangeSolved(1, 20) is true; otherwise it gets the unfinished
        // set.
        for (ButtonInfo ibd: layoutData.getIbData()) {
            if (DefaultPuzzleProgress.instance.isRangeSolved(ibd.getNumber(), ibd.getLimit())) {
                ibd.setBackgroundRes(layoutData.getFinishedBgRes());
                ibd.getButton().setBackgroundResource(ibd.getBackgroundRes());
                ibd.getButton().setText(ibd.getSelectedText());
                ibd.getSelectedStyle().applyShadow(this, ibd.getButton());
                ibd.getButton().setTextColor(ibd.getSelectedTextColor());
                // Skips the unsolved styling below so the solved look is not overwritten.
                continue;
            }

            ibd.setBackgroundRes(layoutData.getUnfinishedBgRes());
            ibd.getButton().setBackgroundResource(ibd.getBackgroundRes());
            ibd.getButton().setText(ibd.getNormalText());
            ibd.getNormalStyle().applyShadow(this, ibd.getButton());
            ibd.getButton().setTextColor(ibd.getNormalTextColor());
        }
    }

    /**
     * Drops every click while isActive() is false, so taps during an inactive state open nothing.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            if (!isActive()) {
                return;
            }

            dispatchClick(PuzzleActivity3.this, v);
        }
    };

    /**
     * A static bridge that lets the anonymous listener reach the private openPuzzle on the given
     * activity.
     */
    public static final void dispatchClick(PuzzleActivity3 a1, View v) { a1.openPuzzle(v); }

    /**
     * Resolves the clicked view to a puzzle number and opens it. The last-seen button yields
     * DefaultPuzzleProgress's last-seen value. Any other view is looked up by id in buttonMap, and
     * an unknown id gives -1. Only a positive number starts the next screen, so an unknown view,
     * or a last-seen value of 0 or less, does nothing.
     */
    private final void openPuzzle(View v) {
        int number;

        if (layoutData == null) {
            Intrinsics.throwUninitializedPropertyAccessException("lData");
        }

        if (v == layoutData.getLastseenButton()) {
            number = DefaultPuzzleProgress.instance.getLastSeen();
        } else {
            SparseArray<ButtonInfo> ibMap1 = buttonMap;

            if (buttonMap == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ibMap");
            }

            ButtonInfo ibd = ibMap1.get(v.getId());

            // For example, a view id with no entry gives -1, which the check below ignores; an
            // entry whose number is 21 gives 21.
            number = (ibd == null) ? -1 : ibd.getNumber();
        }

        if (number > 0) {
            // Both the target class and the request code come from ScreenTag.Select.
            Intent intent = new Intent(this, ScreenTag.Select.getActivityClass());
            Bundle bundle = new Bundle();
            bundle.putInt("puzznum", number);

            intent.putExtras(bundle);
            startActivityForResult(intent, ScreenTag.Select.getRequestCode());
            // Closes this screen right after starting the selection screen, so the user moves
            // forward rather than stacking the two.
            finish();
        }
    }

    /**
     * Bundles the views and resources returned by initLayout. Every field except the two optional
     * buttons is null-checked in the constructor, and ibData keeps the caller's list itself.
     */
    public static final class LayoutData {
        private final ImageButton helpButton;
        private final ImageButton optionsButton;
        private final Button lastseenButton;
        /**
         * Used for every last-seen value except 1, which uses lastseenText.
         */
        private final String lastseenTextFmt;
        private final String lastseenText;
        /**
         * These are drawable resource ids that updateButtons applies with setBackgroundResource,
         * one for unsolved ranges and one for solved ranges.
         */
        private final int unfinishedBgRes;
        private final int finishedBgRes;
        private final Button tocHelpButton;
        private final Button tocBuyButton;
        /**
         * This is the same list instance that onCreate indexes and updateButtons iterates, so a
         * change made to it by the caller later shows up in both.
         */
        private final ArrayList<ButtonInfo> ibData;

        /**
         * The parameter names differ from the field names, and the null-check messages use the
         * field names. btTocHelp and btTocBuy are the only references that are not checked.
         */
        public LayoutData(ImageButton inbHelp, ImageButton inbOptions, Button btLastseen, String lastseenTextFmt,
                          String lastSeenText, int unfinishedBg, int finishedBg, Button btTocHelp,
                          Button btTocBuy, ArrayList<ButtonInfo> inputData) {
            super();
            Intrinsics.checkParameterIsNotNull(inbHelp, "helpButton");
            Intrinsics.checkParameterIsNotNull(inbOptions, "optionsButton");
            Intrinsics.checkParameterIsNotNull(btLastseen, "lastseenButton");
            Intrinsics.checkParameterIsNotNull(lastseenTextFmt, "lastseenTextFmt");
            Intrinsics.checkParameterIsNotNull(lastSeenText, "lastseenText1");
            Intrinsics.checkParameterIsNotNull(inputData, "ibData");

            helpButton = inbHelp;
            optionsButton = inbOptions;
            lastseenButton = btLastseen;
            this.lastseenTextFmt = lastseenTextFmt;
            lastseenText = lastSeenText;
            unfinishedBgRes = unfinishedBg;
            finishedBgRes = finishedBg;
            tocHelpButton = btTocHelp;
            tocBuyButton = btTocBuy;
            ibData = inputData;
        }

        public final ImageButton getHelpButton() {
            return helpButton;
        }

        public final ImageButton getOptionsButton() {
            return optionsButton;
        }

        public final Button getLastseenButton() {
            return lastseenButton;
        }

        public final String getLastseenTextFmt() {
            return lastseenTextFmt;
        }

        public final String getLastseenText() {
            return lastseenText;
        }

        /**
         * Two instances are equal when all ten fields match. ibData is compared with list
         * equality, and because ButtonInfo does not override equals, each element is compared by
         * identity.
         */
        @Override
        public boolean equals(Object blob) {
            if (this == blob) {
                return true;
            } else if (!(blob instanceof LayoutData)) {
                return false;
            } else if (!Objects.equals(helpButton, ((LayoutData)blob).helpButton)) {
                return false;
            } else if (!Objects.equals(optionsButton, ((LayoutData)blob).optionsButton)) {
                return false;
            } else if (!Objects.equals(lastseenButton, ((LayoutData)blob).lastseenButton)) {
                return false;
            } else if (!Objects.equals(lastseenTextFmt, ((LayoutData)blob).lastseenTextFmt)) {
                return false;
            } else if (!Objects.equals(lastseenText, ((LayoutData)blob).lastseenText)) {
                return false;
            } else if (unfinishedBgRes != ((LayoutData)blob).unfinishedBgRes) {
                return false;
            } else if (finishedBgRes != ((LayoutData)blob).finishedBgRes) {
                return false;
            } else if (!Objects.equals(tocHelpButton, ((LayoutData)blob).tocHelpButton)) {
                return false;
            } else if (!Objects.equals(tocBuyButton, ((LayoutData)blob).tocBuyButton)) {
                return false;
            } else if (!Objects.equals(ibData, ((LayoutData)blob).ibData)) {
                return false;
            } else return true;
        }

        public final int getUnfinishedBgRes() {
            return unfinishedBgRes;
        }

        public final int getFinishedBgRes() {
            return finishedBgRes;
        }

        public final Button getTocHelpButton() {
            return tocHelpButton;
        }

        /**
         * Combines the same ten fields that equals compares, multiplying by 31 at each step, with
         * 0 for a null field. Equal instances therefore always produce equal hashes.
         */
        @Override
        public int hashCode() {
            int result = ((helpButton != null) ? helpButton.hashCode() : 0);
            result = 31 * result + ((optionsButton != null) ? optionsButton.hashCode() : 0);
            result = 31 * result + ((lastseenButton != null) ? lastseenButton.hashCode() : 0);
            result = 31 * result + ((lastseenTextFmt != null) ? lastseenTextFmt.hashCode() : 0);
            result = 31 * result + ((lastseenText != null) ? lastseenText.hashCode() : 0);
            result = 31 * result + unfinishedBgRes;
            result = 31 * result + finishedBgRes;
            result = 31 * result + ((tocHelpButton != null) ? tocHelpButton.hashCode() : 0);
            result = 31 * result + ((tocBuyButton != null) ? tocBuyButton.hashCode() : 0);
            result = 31 * result + ((ibData != null) ? ibData.hashCode() : 0);

            return result;
        }

        public final Button getTocBuyButton() {
            return tocBuyButton;
        }

        public final ArrayList<ButtonInfo> getIbData() {
            return ibData;
        }

        /**
         * The labels are fixed strings. Three of them ("lastseenText1", "unfinishedBGres",
         * "finishedBGres") do not match the field names, so search logs by these labels.
         */
        @Override
        public String toString() {
            StringBuilder buildct = new StringBuilder();

            buildct.append("LayoutData(");
            buildct.append("helpButton=");
            buildct.append(helpButton);
            buildct.append(", ");
            buildct.append("optionsButton=");
            buildct.append(optionsButton);
            buildct.append(", ");
            buildct.append("lastseenButton=");
            buildct.append(lastseenButton);
            buildct.append(", ");
            buildct.append("lastseenTextFmt=");
            buildct.append(lastseenTextFmt);
            buildct.append(", ");
            buildct.append("lastseenText1=");
            buildct.append(lastseenText);
            buildct.append(", ");
            buildct.append("unfinishedBGres=");
            buildct.append(unfinishedBgRes);
            buildct.append(", ");
            buildct.append("finishedBGres=");
            buildct.append(finishedBgRes);
            buildct.append(", ");
            buildct.append("tocHelpButton=");
            buildct.append(tocHelpButton);
            buildct.append(", ");
            buildct.append("tocBuyButton=");
            buildct.append(tocBuyButton);
            buildct.append(", ");
            buildct.append("ibData=");
            buildct.append(ibData);
            buildct.append(")");

            return buildct.toString();
        }
    }
}
