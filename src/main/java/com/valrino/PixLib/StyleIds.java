/*
 * Holds fixed integer identifiers in three nested holders: attribute arrays with their index
 * constants, layout identifiers, and view identifiers. Nothing here computes anything; callers
 * read the constants directly. Each index constant is a position in the array whose name starts
 * its own name, so an array and its indices must change together.
 */
package com.valrino.PixLib;

/**
 * Resource identifiers used by the library
 */
public final class StyleIds {

    /**
     * Styleable attribute arrays and their indices
     */
    public static final class Styleable {
        /**
         * The two index constants after this array are its positions 0 and 1, in array order. If
         * the entries are reordered or one is added, the indices must be renumbered to match, or a
         * lookup will read the wrong slot.
         */
        public static final int[] CoordinatorLayout = { 2130771978, 2130771990 };
        public static final int CoordinatorLayout_keylines = 0;

        public static final int CoordinatorLayout_statusBarBackground = 1;

        /**
         * Same pairing as above: layout_x reads slot 0 and layout_y reads slot 1 of this two-entry
         * array.
         */
        public static final int[] FixedLayout_Layout = { 2130771985, 2130771986 };
        public static final int FixedLayout_Layout_layout_x = 0;

        public static final int FixedLayout_Layout_layout_y = 1;

        /**
         * Seven entries, indexed 0 through 6 by the constants that follow, in the same order as
         * the array. Inserting an entry in the middle shifts every later index, so each constant
         * after it must be raised by one.
         */
        public static final int[] CoordinatorLayout_Layout = { 16842931, 2130771979, 2130771980, 2130771981,
                2130771982, 2130771983, 2130771984 };
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;

        public static final int CoordinatorLayout_Layout_layout_anchor = 1;

        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;

        public static final int CoordinatorLayout_Layout_layout_behavior = 3;

        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;

        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;

        public static final int CoordinatorLayout_Layout_layout_keyline = 6;

        /**
         * Three entries: propAspectRatio is slot 0, propBase slot 1 and propTextRatio slot 2.
         */
        public static final int[] PropSet = { 2130771987, 2130771988, 2130771989 };
        public static final int PropSet_propAspectRatio = 0;

        public static final int PropSet_propBase = 1;

        public static final int PropSet_propTextRatio = 2;

        /**
         * Six entries. The three android_ indices take slots 0 to 2 and the three without that
         * prefix take slots 3 to 5, which follows the array order rather than pairing like-named
         * attributes.
         */
        public static final int[] FontFamilyFont = { 16844082, 16844083, 16844095, 2130771969, 2130771976,
                2130771977 };
        public static final int FontFamilyFont_android_font = 0;

        public static final int FontFamilyFont_android_fontWeight = 1;

        public static final int FontFamilyFont_android_fontStyle = 2;

        public static final int FontFamilyFont_font = 3;

        public static final int FontFamilyFont_fontStyle = 4;

        public static final int FontFamilyFont_fontWeight = 5;

        /**
         * Six entries indexed 0 to 5, one constant per slot in array order.
         */
        public static final int[] FontFamily = { 2130771970, 2130771971, 2130771972, 2130771973, 2130771974,
                2130771975 };
        /**
         * Index constants for every array start at 0, so the highest index is always one less than
         * that array's length; here 5 for six entries.
         */
        public static final int FontFamily_fontProviderAuthority = 0;

        public static final int FontFamily_fontProviderCerts = 1;

        public static final int FontFamily_fontProviderFetchStrategy = 2;

        public static final int FontFamily_fontProviderFetchTimeout = 3;

        public static final int FontFamily_fontProviderPackage = 4;

        public static final int FontFamily_fontProviderQuery = 5;

    }

    /**
     * Layout resource IDs
     */
    public static final class Layout2 {
        /**
         * Each layout identifier is a plain constant read directly by callers, so changing a value
         * changes what every caller refers to.
         */
        public static final int alert_box = 2131230720;
        /**
         * From here through notification_template_part_time the values rise by exactly one per
         * line, fifteen in all. alert_box sits three below this first value.
         */
        public static final int notification_action = 2131230723;
        public static final int notification_action_tombstone = 2131230724;
        public static final int notification_media_action = 2131230725;
        public static final int notification_media_cancel_action = 2131230726;
        public static final int notification_template_big_media = 2131230727;
        public static final int notification_template_big_media_custom = 2131230728;
        public static final int notification_template_big_media_narrow = 2131230729;
        public static final int notification_template_big_media_narrow_custom = 2131230730;
        public static final int notification_template_custom_big = 2131230731;
        public static final int notification_template_icon_group = 2131230732;
        public static final int notification_template_lines_media = 2131230733;
        public static final int notification_template_media = 2131230734;
        public static final int notification_template_media_custom = 2131230735;
        public static final int notification_template_part_chronometer = 2131230736;
        public static final int notification_template_part_time = 2131230737;
    }

    /**
     * View resource IDs
     */
    public static final class Id {
        /**
         * These first ten values ascend among themselves. The list after them starts again from a
         * lower value, so the class as a whole is not sorted.
         */
        public static final int alertTitle = 2131099655;
        public static final int button1 = 2131099664;
        public static final int button2 = 2131099665;
        public static final int button3 = 2131099666;
        public static final int buttonPanel = 2131099667;
        public static final int customFrame = 2131099678;
        public static final int leftSpacer = 2131099696;
        public static final int message = 2131099702;
        public static final int rightSpacer = 2131099724;
        public static final int scrollView = 2131099731;
        /**
         * From action0 down to width the values ascend again. None of them repeats a value from
         * the first ten, so every identifier in this class is distinct. A new entry must keep that
         * true.
         */
        public static final int action0 = 2131099649;
        public static final int action_container = 2131099650;
        public static final int action_divider = 2131099651;
        public static final int action_image = 2131099652;
        public static final int action_text = 2131099653;
        public static final int actions = 2131099654;
        public static final int async = 2131099657;
        public static final int blocking = 2131099659;
        public static final int bottom = 2131099660;
        public static final int cancel_action = 2131099669;
        public static final int chronometer = 2131099674;
        public static final int contentPanel = 2131099677;
        public static final int end = 2131099680;
        public static final int end_padder = 2131099681;
        public static final int forever = 2131099687;
        public static final int height = 2131099688;
        public static final int icon = 2131099691;
        public static final int icon_group = 2131099692;
        public static final int info = 2131099693;
        public static final int italic = 2131099694;
        public static final int left = 2131099695;
        public static final int line1 = 2131099698;
        public static final int line3 = 2131099699;
        public static final int media_actions = 2131099701;
        public static final int none = 2131099705;
        public static final int normal = 2131099706;
        public static final int notification_background = 2131099707;
        public static final int notification_main_column = 2131099708;
        public static final int notification_main_column_container = 2131099709;
        public static final int parentPanel = 2131099714;
        public static final int right = 2131099723;
        public static final int right_icon = 2131099725;
        public static final int right_side = 2131099726;
        public static final int start = 2131099734;
        public static final int status_bar_latest_event_content = 2131099735;
        public static final int tag_transition_group = 2131099738;
        public static final int text = 2131099740;
        public static final int text2 = 2131099741;
        public static final int time = 2131099743;
        public static final int title = 2131099744;
        public static final int titleDivider = 2131099745;
        public static final int top = 2131099751;
        public static final int topPanel = 2131099752;
        /**
         * width holds the largest value in this class.
         */
        public static final int width = 2131099757;
    }
}
