package zui.platform;

public final class R {

    /**
     * Each value here also appears in the R$styleable.Theme_Zui array, for example
     * dialogTitleVerticalPadding at position 15. A value changed in one place must change in the
     * other.
     */
    public static final class attr {
        public static final int dialogTitleVerticalPadding = 2130968713;
        public static final int floatDialogStyle = 2130968757;
        public static final int floatDialogTheme = 2130968758;
        public static final int listviewXStyle = 2130968847;
        public static final int messageDialogStyle = 2130968856;
        public static final int messageDialogTheme = 2130968857;
        public static final int numberPickerXStyle = 2130968869;
        public static final int preferenceCategoryXStyle = 2130968897;
        public static final int progressDialogXStyle = 2130968910;
        public static final int progressDialogXTheme = 2130968911;
        public static final int simpleToolbar = 2130968944;
        public static final int themeStyle = 2130968993;
    }

    /**
     * Color resource IDs. Java inlines static final int constants into every class that reads them, so
     * a changed value reaches only code that is recompiled against this class.
     */
    public static final class color {
        public static final int bottom_tabbar_item_text_disabled = 2131099703;
        public static final int float_dialog_background_color = 2131099812;
        public static final int list_item_background_focused_not_pressed_zui = 2131099833;
        public static final int message_dialog_description_clickable_text_color = 2131099868;
        /**
         * The level_0 and level_1 text colors are not adjacent IDs. Treat each one as an independent
         * key and never derive one from the other.
         */
        public static final int number_picker_x_level_0_text = 2131099887;
        public static final int number_picker_x_level_1_text = 2131099889;
        public static final int standard_keyboard_view_bg_color = 2131099976;
        public static final int standard_keyboard_view_capslock_key_press_bg_color = 2131099971;
        public static final int standard_keyboard_view_confirm_key_normal_bg_color = 2131099972;
        public static final int standard_keyboard_view_confirm_key_press_bg_color = 2131099973;
        public static final int standard_keyboard_view_confirm_key_text_normal_color = 2131099974;
        public static final int standard_keyboard_view_confirm_key_text_press_color = 2131099975;
        public static final int standard_keyboard_view_function_key_normal_bg_color = 2131099977;
        public static final int standard_keyboard_view_function_key_press_bg_color = 2131099978;
        public static final int standard_keyboard_view_key_press_bg_color = 2131099979;
        public static final int standard_keyboard_view_key_text_normal_color = 2131099980;
        public static final int standard_keyboard_view_key_text_press_color = 2131099981;
    }

    /**
     * Dimension resource IDs. Each int is only a key passed to Resources getters such as getDimension
     * or getDimensionPixelSize. It is not a length, and arithmetic on it gives no valid ID.
     */
    public static final class dimen {
        public static final int action_bar_default_height_zui = 2131165265;
        public static final int action_bar_horizontal_subtitle_height_zui = 2131165267;
        public static final int action_bar_title_subtitle_horizontal_padding = 2131165278;
        public static final int actionbar_popupmenu_overflow_dropdown_horizontal_offset = 2131165295;
        /**
         * This pairs with the entry above, and the _horizontal name is its own ID. The two values
         * happen to differ by one here, but the build assigns the numbers, so code choosing between a
         * pair must name the matching constant and never add an offset.
         */
        public static final int actionbar_popupmenu_overflow_dropdown_horizontal_offset_horizontal = 2131165296;
        public static final int alert_dialog_max_height_zui = 2131165301;
        public static final int alert_dialog_max_height_zui_horizontal = 2131165302;
        public static final int alert_dialog_message_view_width_zui = 2131165304;
        public static final int alert_dialog_padding_top_zui = 2131165306;
        public static final int bottom_bar_divider_height = 2131165320;
        public static final int bottom_bar_item_text_size = 2131165325;
        public static final int bottom_bar_item_text_size_large = 2131165326;
        public static final int bottom_dialog_offset_zui = 2131165332;
        public static final int center_dialog_max_height_zui = 2131165363;
        public static final int center_dialog_max_height_zui_horizontal = 2131165364;
        public static final int center_dialog_width_zui = 2131165365;
        public static final int common_corner_radius_zui = 2131165366;
        public static final int float_dialog_item_padding_zui = 2131165426;
        public static final int float_dialog_max_height_zui = 2131165428;
        public static final int float_dialog_max_height_zui_horizontal = 2131165429;
        public static final int float_dialog_max_width_zui = 2131165430;
        public static final int float_dialog_min_width_zui = 2131165431;
        public static final int float_dialog_shadow_padding_zui = 2131165434;
        public static final int float_dialog_top_margin_zui = 2131165435;
        public static final int float_dialog_vertical_padding_zui = 2131165436;
        public static final int keyboardx_content_standard_layout_margin_end = 2131165462;
        public static final int keyboardx_content_standard_layout_margin_start = 2131165463;
        public static final int listview_x_bounce_left_distance = 2131165490;
        public static final int listview_x_bounce_top_distance = 2131165491;
        public static final int listview_x_check_margin = 2131165492;
        public static final int listview_x_check_valid_region_width = 2131165493;
        public static final int listview_x_left_menu_width = 2131165498;
        public static final int listview_x_left_slide_threshold = 2131165499;
        public static final int listview_x_left_space_width = 2131165500;
        public static final int listview_x_pull_max_distance = 2131165502;
        public static final int listview_x_right_slide_threshold = 2131165503;
        public static final int listview_x_slide_bounce_factor = 2131165504;
        public static final int message_dialog_check_box_default_height_zui = 2131165506;
        public static final int message_dialog_check_box_height_zui = 2131165507;
        public static final int message_dialog_extra_space = 2131165509;
        public static final int message_dialog_group_item_title_bottom_padding = 2131165513;
        public static final int message_dialog_paired_item_vertical_padding = 2131165516;
        public static final int message_dialog_paired_item_vertical_padding_horizontal = 2131165517;
        public static final int message_dialog_permission_description_vertical_padding = 2131165519;
        public static final int message_dialog_permission_description_vertical_padding_horizontal = 2131165520;
        public static final int message_dialog_text_vertical_margin_zui = 2131165521;
        public static final int number_picker_x_textview_level_0_text_size = 2131165562;
        public static final int number_picker_x_textview_level_1_text_size = 2131165565;
        public static final int preference_title_maxWidth = 2131165603;
        public static final int preference_title_maxWidth_horizontal = 2131165604;
        public static final int preference_title_maxWidth_with_icon = 2131165605;
        public static final int preference_title_maxWidth_with_icon_horizontal = 2131165606;
        /**
         * Small, mid and large sizes are separate IDs with gaps between them (…874, …876, …878). No
         * size can be reached by stepping from another, and each width and height pair must be looked
         * up by name.
         */
        public static final int progress_bar_min_height_large_legion = 2131165874;
        public static final int progress_bar_min_height_mid_legion = 2131165876;
        public static final int progress_bar_min_height_small_legion = 2131165878;
        public static final int progress_bar_min_width_large_legion = 2131165881;
        public static final int progress_bar_min_width_mid_legion = 2131165883;
        public static final int progress_bar_min_width_small_legion = 2131165885;
        public static final int simple_toolbar_horizontal_subtitle_height = 2131165910;
        public static final int standard_keyboard_view_key_rectangle_radius_corner = 2131165919;
        public static final int standard_keyboard_view_key_text_size = 2131165920;
        public static final int standard_keyboard_view_keyboard_default_gap = 2131165925;
        public static final int text_size_title_zui_toolbar_horizontal = 2131165982;
    }

    /**
     * Drawable resource IDs, used only as lookup keys. They are inlined into callers at compile time,
     * so changing one means recompiling every class that references it.
     */
    public static final class drawable {
        public static final int edit_text_error_bg_zui = 2131230886;
        public static final int edit_text_zui = 2131230888;
        public static final int float_dialog_mask_window_bg = 2131230894;
        public static final int keyboardx_view_keyboard_key_delete_icon = 2131231003;
        public static final int keyboardx_view_keyboard_key_delete_press = 2131231005;
        public static final int progressbar_loading_zui_legion = 2131231161;
        public static final int standard_keyboard_view_keyboard_key_caps_lock_icon = 2131231189;
        public static final int standard_keyboard_view_keyboard_key_caps_lock_normal = 2131231190;
        public static final int standard_keyboard_view_keyboard_key_capslock_press = 2131231191;
        public static final int switch_thumb_zui_anim_legion = 2131231197;
    }

    /**
     * View IDs matched by findViewById against the android:id values in inflated layouts. An entry
     * renumbered here finds nothing unless the layouts are rebuilt with the same numbering.
     */
    public static final class id {
        public static final int alertTitle = 2131296315;
        public static final int bottombar_item_container = 2131296325;
        public static final int bottombar_item_image = 2131296326;
        public static final int bottombar_item_text = 2131296327;
        public static final int buttonPanel = 2131296333;
        public static final int button_divider = 2131296335;
        public static final int contentPanel = 2131296343;
        public static final int custom = 2131296344;
        public static final int customPanel = 2131296345;
        public static final int divider = 2131296353;
        public static final int editor = 2131296355;
        public static final int groupTitle = 2131296364;
        public static final int icon = 2131296371;
        public static final int iconHint = 2131296372;
        public static final int listviewx_cancel = 2131296396;
        public static final int listviewx_edit_bar_divider = 2131296397;
        public static final int listviewx_edit_title = 2131296398;
        public static final int listviewx_select_all = 2131296399;
        public static final int message = 2131296402;
        /**
         * num_0 to num_9 run consecutively here (…418 to …427), but the build produces that order.
         * Code that maps a digit to its key should use the named constants, not num_0 plus the digit.
         */
        public static final int num_0 = 2131296418;
        public static final int num_1 = 2131296419;
        public static final int num_2 = 2131296420;
        public static final int num_3 = 2131296421;
        public static final int num_4 = 2131296422;
        public static final int num_5 = 2131296423;
        public static final int num_6 = 2131296424;
        public static final int num_7 = 2131296425;
        public static final int num_8 = 2131296426;
        public static final int num_9 = 2131296427;
        public static final int num_delete = 2131296428;
        public static final int num_done = 2131296429;
        public static final int numberpicker_input = 2131296432;
        public static final int parentPanel = 2131296437;
        public static final int progress = 2131296439;
        public static final int scrollView = 2131296451;
        public static final int slideview_check = 2131296476;
        public static final int slideview_content = 2131296477;
        public static final int slideview_title = 2131296479;
        public static final int titleDivider = 2131296536;
        public static final int title_template = 2131296540;
        public static final int topPanel = 2131296543;
    }

    /**
     * Integer resource IDs. Read the configured number through Resources.getInteger, because the
     * constant itself is only the key.
     */
    public static final class integer {
        public static final int config_list_batch_remove_base_time = 2131361801;
        public static final int config_list_batch_remove_offset_time = 2131361802;
        public static final int config_list_bounce_left_back_time = 2131361803;
        public static final int config_list_bounce_left_rush_time = 2131361804;
        public static final int config_list_bounce_top_back_time = 2131361805;
        public static final int config_list_bounce_top_rush_time = 2131361806;
        public static final int config_list_header_anim_time = 2131361807;
        public static final int config_list_item_anim_base_time = 2131361808;
        public static final int config_list_item_anim_offset_time = 2131361809;
    }

    /**
     * Layout resource IDs for LayoutInflater.inflate or setContentView. Like every constant in these
     * classes, they are inlined into callers at compile time.
     */
    public static final class layout {
        public static final int bottom_bar_item = 2131492908;
        public static final int bottom_bar_item_horizontal = 2131492909;
        public static final int float_dialog = 2131492915;
        public static final int float_dialog_anchor_mask_window = 2131492916;
        public static final int listview_x_edit_bar = 2131492921;
        public static final int message_dialog = 2131492923;
        public static final int message_dialog_detailed_information = 2131492924;
        public static final int message_dialog_editor = 2131492925;
        public static final int message_dialog_group = 2131492926;
        public static final int message_dialog_group_item = 2131492927;
        public static final int message_dialog_permission = 2131492928;
        public static final int message_dialog_vertical_button_divider = 2131492929;
        public static final int message_dialog_warning = 2131492931;
        public static final int message_dialog_warning_icon_view = 2131492932;
        public static final int message_dialog_warning_item_highlight_message = 2131492933;
        public static final int message_dialog_warning_item_highlight_title = 2131492935;
        public static final int number_keyboard_view = 2131492943;
        public static final int number_picker_with_selector_wheel_zui = 2131492944;
        public static final int preference_appcompat_radiobutton_zui = 2131492947;
        public static final int preference_appcompat_zui = 2131492948;
        public static final int preference_category_x = 2131492951;
        public static final int preference_placeholder_zui = 2131492969;
        public static final int preference_switch_appcompat_zui = 2131492972;
        public static final int preference_widget_forward = 2131492975;
        public static final int preference_widget_switch_zui = 2131492982;
        public static final int progress_dialog_x = 2131492984;
        /**
         * The horizontal progress layout has its own ID. R$styleable.progressDialogX holds a
         * horizontalProgressLayoutX attribute at position 0 and a progressLayoutX attribute at
         * position 1.
         */
        public static final int progress_dialog_x_horizontal = 2131492985;
        public static final int select_dialog_item_left_alignment = 2131492990;
        public static final int select_dialog_item_zui = 2131492993;
        public static final int select_dialog_multichoice_zui = 2131492995;
        public static final int select_dialog_singlechoice_zui = 2131492998;
        public static final int select_dialog_zui = 2131492999;
        public static final int slide_view_merge = 2131493004;
        public static final int zui_preference_label_appcompat = 2131493014;
    }

    /**
     * String resource IDs. getString resolves them for the current locale, so the int must never be
     * shown to the user as text.
     */
    public static final class string {
        public static final int action_menu_overflow_description = 2131689499;
        public static final int keyboardviewx_done = 2131689515;
        public static final int keyboardx_view_key_delete_text = 2131689516;
        public static final int listview_x_title_items_selected = 2131689518;
        public static final int listview_x_title_no_item_selected = 2131689520;
        public static final int listview_x_title_one_item_selected = 2131689521;
        public static final int listview_x_title_select_all = 2131689522;
        public static final int listview_x_title_unselect_all = 2131689523;
        public static final int message_dialog_paired_message_separator = 2131689525;
    }

    /**
     * Style and theme resource IDs. Java field names replace the dots of resource names with
     * underscores, so Theme_Zui_FloatDialog is the style named Theme.Zui.FloatDialog.
     */
    public static final class style {
        public static final int ActionBarLongMenu = 2131755008;
        public static final int ActionBarLongMenuForLandscape = 2131755009;
        public static final int ActionBarMediumMenu = 2131755010;
        public static final int ActionBarMediumMenuForLandscape = 2131755011;
        public static final int ActionBarShortMenu = 2131755012;
        public static final int ActionBarShortMenuForLandscape = 2131755013;
        public static final int Animation_Zui_Dialog = 2131755027;
        public static final int FloatDialogLeftBottomAnim = 2131755193;
        public static final int FloatDialogLeftTopAnim = 2131755194;
        public static final int FloatDialogRightBottomAnim = 2131755195;
        public static final int FloatDialogRightTopAnim = 2131755196;
        public static final int TextAppearance_Zui_Widget_Toolbar_Subtitle = 2131755410;
        public static final int TextAppearance_Zui_Widget_Toolbar_Title = 2131755411;
        public static final int Theme_Zui = 2131755442;
        public static final int Theme_Zui_FloatDialog = 2131755460;
        public static final int Theme_Zui_FloatDialog_OverflowMenu = 2131755462;
        public static final int Theme_Zui_MessageDialog = 2131755464;
        public static final int Theme_Zui_ProgressDialogX = 2131755476;
        public static final int Widget_Zui_CompoundButton_Switch = 2131755619;
        public static final int Widget_Zui_NumberPickerX = 2131755633;
        public static final int Widget_Zui_ProgressBar = 2131755637;
        public static final int Widget_Zui_SimpleToolbar = 2131755649;
    }

    /**
     * Each int[] lists attribute IDs in ascending order, the order obtainStyledAttributes expects.
     * Each Name_attr int is a position in that array for TypedArray getters, so
     * FloatDialog_android_maxWidth = 1 reads the ID at FloatDialog[1]. Every caller shares these
     * arrays and reads them by position, so their contents must never be reordered or written at
     * runtime.
     */
    public static final class styleable {
        public static final int[] ActionBar = new int[]{2130968638, 2130968639, 2130968640, 2130968686, 2130968687,
                2130968688, 2130968689, 2130968690, 2130968691, 2130968694, 2130968716, 2130968717, 2130968742,
                2130968783, 2130968784, 2130968788, 2130968790, 2130968792, 2130968800, 2130968814, 2130968848,
                2130968866, 2130968890, 2130968907, 2130968908, 2130968963, 2130968966, 2130969005, 2130969014};
        public static final int[] ActionBarLayout = new int[]{16842931};
        public static final int[] ActionDialog = new int[]{16842994, 16843284, 2130968708, 2130968834, 2130968858,
                2130968859, 2130968862, 2130968946, 2130969020};
        public static final int[] ActionMenuItemView = new int[]{16843071};
        /**
         * This array is empty, so a TypedArray obtained with it has length 0 and no index is valid
         * against it.
         */
        public static final int[] ActionMenuView = new int[0];
        public static final int[] ActionMode = new int[]{2130968638, 2130968639, 2130968669, 2130968783, 2130968966,
                2130969014};
        public static final int[] ActivityChooserView = new int[]{2130968748, 2130968802};
        public static final int[] AlertDialog = new int[]{16842994, 2130968655, 2130968656, 2130968833, 2130968837,
                2130968861, 2130968943, 2130968945};
        public static final int[] AlphabeticIndexBar = new int[]{16842901, 16842904, 16842930, 16842966, 16842967,
                16842968, 16842969, 16843173, 16843245, 16843256, 16843699, 16843700, 2130968749, 2130968763,
                2130968764, 2130968765, 2130968785, 2130968786, 2130968787, 2130968813, 2130968815};
        public static final int[] AnimatedStateListDrawableCompat = new int[]{16843036, 16843156, 16843157, 16843158,
                16843532, 16843533};
        public static final int[] AnimatedStateListDrawableItem = new int[]{16842960, 16843161};
        public static final int[] AnimatedStateListDrawableTransition = new int[]{16843161, 16843849, 16843850,
                16843851};
        /**
         * Also empty, with the same rule as ActionMenuView: no index is valid.
         */
        public static final int[] AppCompatEmojiHelper = new int[0];
        public static final int[] AppCompatImageView = new int[]{16843033, 2130968955, 2130969003, 2130969004};
        public static final int[] AppCompatSeekBar = new int[]{16843074, 2130968998, 2130968999, 2130969000};
        public static final int[] AppCompatTextHelper = new int[]{16842804, 16843117, 16843118, 16843119, 16843120,
                16843666, 16843667};
        public static final int[] AppCompatTextView = new int[]{16842804, 2130968633, 2130968634, 2130968635,
                2130968636, 2130968637, 2130968721, 2130968722, 2130968723, 2130968724, 2130968726, 2130968727,
                2130968728, 2130968729, 2130968743, 2130968756, 2130968767, 2130968777, 2130968825, 2130968828,
                2130968979, 2130968990};
        public static final int[] AppCompatTheme = new int[]{16842839, 16842926, 2130968579, 2130968580, 2130968581,
                2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589,
                2130968590, 2130968593, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600,
                2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608,
                2130968609, 2130968610, 2130968611, 2130968612, 2130968613, 2130968616, 2130968618, 2130968619,
                2130968620, 2130968621, 2130968632, 2130968644, 2130968648, 2130968649, 2130968650, 2130968651,
                2130968652, 2130968657, 2130968658, 2130968666, 2130968667, 2130968673, 2130968674, 2130968675,
                2130968676, 2130968677, 2130968678, 2130968679, 2130968680, 2130968681, 2130968682, 2130968692,
                2130968702, 2130968710, 2130968711, 2130968718, 2130968720, 2130968732, 2130968733, 2130968735,
                2130968736, 2130968740, 2130968788, 2130968798, 2130968829, 2130968830, 2130968831, 2130968832,
                2130968838, 2130968839, 2130968840, 2130968841, 2130968842, 2130968843, 2130968844, 2130968845,
                2130968846, 2130968883, 2130968885, 2130968886, 2130968889, 2130968891, 2130968916, 2130968918,
                2130968919, 2130968920, 2130968926, 2130968929, 2130968931, 2130968932, 2130968952, 2130968953,
                2130968975, 2130968980, 2130968981, 2130968982, 2130968983, 2130968984, 2130968985, 2130968986,
                2130968987, 2130968988, 2130968989, 2130969015, 2130969016, 2130969017, 2130969018, 2130969030,
                2130969035, 2130969036, 2130969037, 2130969038, 2130969039, 2130969040, 2130969041, 2130969042,
                2130969043, 2130969044};
        public static final int[] BackgroundStyle = new int[]{16843534, 2130968931};
        /**
         * Six attributes. The index constants below are listed by name, not by position, so check the
         * number: BottomBarItem_android_src = 3 matches BottomBarItem[3].
         */
        public static final int[] BottomBarItem = new int[]{16842901, 16842904, 16842908, 16843033, 16843087,
                2130968768};
        public static final int BottomBarItem_android_src = 3;
        public static final int BottomBarItem_android_state_focused = 2;
        public static final int BottomBarItem_android_text = 4;
        public static final int BottomBarItem_android_textColor = 1;
        public static final int BottomBarItem_android_textSize = 0;
        /**
         * fontMaxScale is the same attribute ID as TextView[0] (TextView_fontMaxScale). Both arrays
         * read the same attribute, at different positions.
         */
        public static final int BottomBarItem_fontMaxScale = 5;
        public static final int[] BottomTabBar = new int[]{16842801, 16842904, 16842998, 16843049, 16843093};
        public static final int[] BottomToolBar = new int[]{16842801, 16842904, 16842994, 16842998, 16843049,
                16843093, 16843639};
        public static final int[] ButtonBarLayout = new int[]{2130968625};
        public static final int[] Capability = new int[]{2130968915, 2130968937};
        public static final int[] CheckBoxPreference = new int[]{16843247, 16843248, 16843249, 2130968715,
                2130968969, 2130968970};
        public static final int[] CheckedTextView = new int[]{16843016, 2130968663, 2130968664, 2130968665};
        public static final int[] ColorStateListItem = new int[]{16843173, 16843551, 16844359,
                2130968626, 2130968824};
        public static final int[] CompoundButton = new int[]{16843015, 2130968653, 2130968659, 2130968660};
        public static final int[] DialogPreference = new int[]{16843250, 16843251, 16843252, 16843253, 16843254,
                16843255, 2130968704, 2130968705, 2130968707, 2130968712, 2130968867, 2130968892};
        public static final int[] DrawerArrowToggle = new int[]{2130968630, 2130968631, 2130968643, 2130968672,
                2130968725, 2130968780, 2130968951, 2130968994};
        public static final int[] DrawerLayout = new int[]{2130968742};
        public static final int[] EditTextPreference = new int[]{2130969027};
        public static final int[] EditTextPreferenceX = new int[]{16842994, 16843088, 16843233, 16843240, 16843241,
                16843245, 16843250, 16843251};
        /**
         * Fifteen entries at positions 0 to 14, each covered by one index constant below. Adding an
         * attribute means rebuilding the array and every constant after its sorted position, because
         * inserting an ID shifts the later indices.
         */
        public static final int[] FloatDialog = new int[]{16842994, 16843039, 16843040, 16843071, 16843284,
                2130968629, 2130968645, 2130968693, 2130968700, 2130968834, 2130968835, 2130968850, 2130968936,
                2130969021, 2130969029};
        /**
         * anchorMaskWinLayout is position 5, the first entry after the five android_ ones. Its
         * constant comes first only because of its name.
         */
        public static final int FloatDialog_anchorMaskWinLayout = 5;
        public static final int FloatDialog_android_layout = 0;
        public static final int FloatDialog_android_listDivider = 4;
        public static final int FloatDialog_android_maxHeight = 2;
        public static final int FloatDialog_android_maxWidth = 1;
        public static final int FloatDialog_android_minWidth = 3;
        public static final int FloatDialog_bottomMargin = 6;
        public static final int FloatDialog_cornerRadiusZui = 7;
        public static final int FloatDialog_dialogBackgroundColor = 8;
        public static final int FloatDialog_listItemLayoutX = 9;
        public static final int FloatDialog_listItemPadding = 10;
        public static final int FloatDialog_maskWinBackground = 11;
        public static final int FloatDialog_shadowPadding = 12;
        public static final int FloatDialog_topMargin = 13;
        public static final int FloatDialog_verticalPadding = 14;
        public static final int[] FontFamily = new int[]{2130968769, 2130968770, 2130968771, 2130968772, 2130968773,
                2130968774, 2130968775};
        public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143,
                16844144, 2130968766, 2130968776, 2130968777, 2130968778, 2130969025};
        public static final int[] Fragment = new int[]{16842755, 16842960, 16842961};
        public static final int[] FragmentContainerView = new int[]{16842755, 16842961};
        public static final int[] GradientColor = new int[]{16843165, 16843166, 16843169, 16843170,
                16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static final int[] GradientColorItem = new int[]{16843173, 16844052};
        public static final int[] InLineEditTextPreference = new int[]{16842994, 16843087, 16843088, 16843100,
                16843233};
        public static final int[] KeyboardViewX = new int[]{2130968817, 2130968818, 2130968819, 2130968820,
                2130968821, 2130968822, 2130968823};
        public static final int[] LinearLayoutCompat = new int[]{16842927, 16842948, 16843046, 16843047,
                16843048, 2130968717, 2130968719, 2130968854, 2130968940};
        public static final int[] LinearLayoutCompat_Layout = new int[]{16842931, 16842996, 16842997,
                16843137};
        public static final int[] ListPopupWindow = new int[]{16843436, 16843437};
        public static final int[] ListPreference = new int[]{16842930, 16843256, 2130968746, 2130968747, 2130969027};
        public static final int[] ListPreferenceX = new int[]{16842930, 16843256};
        /**
         * Positions 0 to 3 hold the same four padding IDs, in the same order, as Theme_Zui positions 0
         * to 3. The paddingLeft, Right, Start and End constants therefore agree between the two
         * arrays.
         */
        public static final int[] ListViewX = new int[]{16842966, 16842968, 16843699, 16843700, 16843752};
        /**
         * category has the largest ID in this array, so it takes the last position, 4.
         */
        public static final int ListViewX_android_category = 4;
        public static final int ListViewX_android_paddingEnd = 3;
        public static final int ListViewX_android_paddingLeft = 0;
        public static final int ListViewX_android_paddingRight = 1;
        public static final int ListViewX_android_paddingStart = 2;
        public static final int[] MenuGroup = new int[]{16842766, 16842960, 16843156, 16843230, 16843231,
                16843232};
        public static final int[] MenuItem = new int[]{16842754, 16842766, 16842960, 16843014, 16843156,
                16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968594,
                2130968614, 2130968615, 2130968628, 2130968685, 2130968794, 2130968795, 2130968873, 2130968939,
                2130969019};
        public static final int[] MenuView = new int[]{16842926, 16843052, 16843053, 16843054, 16843055,
                16843056, 16843057, 2130968906, 2130968961};
        /**
         * Position 1 has no named constant. Index constants do not cover every position, so never
         * derive an index by counting the constants.
         */
        public static final int[] MessageDialog = new int[]{16842994, 16843040, 16843602, 2130968714, 2130968737,
                2130968741, 2130968782, 2130968796, 2130968801, 2130968881, 2130968882, 2130968887, 2130968991,
                2130969028, 2130969032};
        public static final int MessageDialog_android_editTextBackground = 2;
        public static final int MessageDialog_android_layout = 0;
        public static final int MessageDialog_dialogWidth = 3;
        public static final int MessageDialog_editTextErrorBackground = 4;
        public static final int MessageDialog_editorLayout = 5;
        public static final int MessageDialog_groupItemLayout = 6;
        public static final int MessageDialog_iconViewLayout = 7;
        public static final int MessageDialog_infoLayout = 8;
        public static final int MessageDialog_pairedItemHighlightMessageLayout = 9;
        public static final int MessageDialog_pairedItemHighlightTitleLayout = 10;
        public static final int MessageDialog_permissionLayout = 11;
        public static final int MessageDialog_textViewVerticalMargin = 12;
        public static final int MessageDialog_verticalButtonDivider = 13;
        public static final int MessageDialog_warningLayout = 14;
        public static final int[] MultiSelectListPreference = new int[]{16842930, 16843256, 2130968746, 2130968747};
        public static final int[] MultiSelectListPreferenceX = new int[]{16842930, 16843256};
        /**
         * Three entries, but named constants exist only for positions 0 and 1. Position 2 has none.
         */
        public static final int[] NumberKeyboardViewX = new int[]{2130968870, 2130968871, 2130968872};
        public static final int NumberKeyboardViewX_number_editTextMaxLength = 0;
        public static final int NumberKeyboardViewX_number_editTextMinLength = 1;
        /**
         * Positions 0 to 3 carry android_ names and positions 4 to 13 do not. wheelCount = 13 is the
         * last valid index of this 14-entry array.
         */
        public static final int[] NumberPickerX = new int[]{16842901, 16842904, 16842905, 16843316, 2130968804,
                2130968805, 2130968806, 2130968807, 2130968808, 2130968933, 2130968934, 2130968935, 2130968949,
                2130969033};
        public static final int NumberPickerX_android_keyTextSize = 3;
        public static final int NumberPickerX_android_textColor = 1;
        public static final int NumberPickerX_android_textColorHighlight = 2;
        public static final int NumberPickerX_android_textSize = 0;
        public static final int NumberPickerX_internalLayoutX = 4;
        public static final int NumberPickerX_internalMaxHeightX = 5;
        public static final int NumberPickerX_internalMaxWidthX = 6;
        public static final int NumberPickerX_internalMinHeightX = 7;
        public static final int NumberPickerX_internalMinWidthX = 8;
        public static final int NumberPickerX_selectionDividerHeightX = 9;
        public static final int NumberPickerX_selectionDividerX = 10;
        public static final int NumberPickerX_selectionDividersDistanceX = 11;
        public static final int NumberPickerX_solidColor = 12;
        public static final int NumberPickerX_wheelCount = 13;
        public static final int[] PopupWindow = new int[]{16843126, 16843465, 2130968876};
        public static final int[] PopupWindowBackgroundState = new int[]{2130968960};
        public static final int[] Preference = new int[]{16842754, 16842765, 16842766, 16842994, 16843233, 16843238,
                16843240, 16843241, 16843242, 16843243, 16843244, 16843245, 16843246, 16843491, 16844124, 16844129,
                2130968622, 2130968624, 2130968698, 2130968699, 2130968744, 2130968745, 2130968779, 2130968792,
                2130968793, 2130968812, 2130968816, 2130968826, 2130968874, 2130968888, 2130968930, 2130968938,
                2130968947, 2130968968, 2130969005, 2130969034};
        /**
         * Six entries, with named constants only at positions 1, 3 and 5. Positions 0, 2 and 4 have
         * none.
         */
        public static final int[] PreferenceCategoryX = new int[]{16842920, 16842994, 16843233, 16843238,
                16843241, 2130968661};
        public static final int PreferenceCategoryX_android_layout = 1;
        public static final int PreferenceCategoryX_android_selectable = 3;
        public static final int PreferenceCategoryX_cardStyle = 5;
        public static final int[] PreferenceFragment = new int[]{16842994, 16843049, 16843050, 2130968623};
        public static final int[] PreferenceFragmentCompat = new int[]{16842994, 16843049, 16843050, 2130968623};
        public static final int[] PreferenceGroup = new int[]{16843239, 2130968803, 2130968875};
        public static final int[] PreferenceImageView = new int[]{16843039, 16843040, 2130968852, 2130968853};
        public static final int[] PreferenceTheme = new int[]{2130968662, 2130968709, 2130968734, 2130968738,
                2130968894, 2130968895, 2130968896, 2130968898, 2130968899, 2130968900, 2130968901, 2130968903,
                2130968904, 2130968905, 2130968928, 2130968973, 2130968974};
        /**
         * A single entry, so ProgressBar_size = 0 is the only valid index.
         */
        public static final int[] ProgressBar = new int[]{2130968948};
        public static final int ProgressBar_size = 0;
        public static final int[] RecycleListView = new int[]{2130968877, 2130968880};
        public static final int[] RecyclerView = new int[]{16842948, 16842987, 16842993, 2130968750, 2130968751,
                2130968752, 2130968753, 2130968754, 2130968827, 2130968922, 2130968950, 2130968956};
        public static final int[] RoundImageView = new int[]{2130968755, 2130968759, 2130968760, 2130968761,
                2130968762, 2130968809, 2130968917};
        public static final int[] SearchView = new int[]{16842970, 16843039, 16843296, 16843364,
                2130968668, 2130968683, 2130968697, 2130968781, 2130968797, 2130968826, 2130968913, 2130968914,
                2130968924, 2130968925, 2130968962, 2130968967, 2130969031};
        public static final int[] SeekBarPreference = new int[]{16842994, 16843062, 2130968617, 2130968860,
                2130968927, 2130968941, 2130969026};
        /**
         * Twenty entries at positions 0 to 19. The first 18 carry android_ names, and the last two,
         * homeAsUpIndicatorRtl and navigationButtonStyle, do not.
         */
        public static final int[] SimpleToolbar = new int[]{16842927, 16843093, 16843233, 16843473,
                16843531, 16843616, 16843822, 16843823, 16843859, 16843860, 16844024, 16844025, 16844026, 16844027,
                16844028, 16844029, 16844030, 16844031, 2130968789, 2130968863};
        public static final int SimpleToolbar_android_actionMenuTextAppearance = 5;
        /**
         * buttonGravity at 16 and collapseIcon at 17 sit near the end because the array is ordered by
         * ID, not by name.
         */
        public static final int SimpleToolbar_android_buttonGravity = 16;
        public static final int SimpleToolbar_android_collapseIcon = 17;
        public static final int SimpleToolbar_android_contentInsetEnd = 9;
        public static final int SimpleToolbar_android_contentInsetStart = 8;
        public static final int SimpleToolbar_android_gravity = 0;
        public static final int SimpleToolbar_android_height = 1;
        public static final int SimpleToolbar_android_homeAsUpIndicator = 4;
        public static final int SimpleToolbar_android_maxButtonHeight = 15;
        public static final int SimpleToolbar_android_subtitle = 3;
        public static final int SimpleToolbar_android_subtitleTextAppearance = 7;
        public static final int SimpleToolbar_android_title = 2;
        public static final int SimpleToolbar_android_titleMargin = 10;
        public static final int SimpleToolbar_android_titleMarginBottom = 14;
        public static final int SimpleToolbar_android_titleMarginEnd = 12;
        public static final int SimpleToolbar_android_titleMarginStart = 11;
        public static final int SimpleToolbar_android_titleMarginTop = 13;
        public static final int SimpleToolbar_android_titleTextAppearance = 6;
        public static final int SimpleToolbar_homeAsUpIndicatorRtl = 18;
        public static final int SimpleToolbar_navigationButtonStyle = 19;
        public static final int[] Spinner = new int[]{16842930, 16843126, 16843131, 16843362, 2130968890};
        /**
         * Same shape as NumberKeyboardViewX: three entries, with named constants for positions 0 and 1
         * only.
         */
        public static final int[] StandardKeyboardViewX = new int[]{2130968957, 2130968958, 2130968959};
        public static final int StandardKeyboardViewX_standard_editTextMaxLength = 0;
        public static final int StandardKeyboardViewX_standard_editTextMinLength = 1;
        public static final int[] StateListDrawable = new int[]{16843036, 16843156, 16843157, 16843158, 16843532,
                16843533};
        public static final int[] StateListDrawableItem = new int[]{16843161};
        /**
         * Ordered by ID: LeftAligned 0, ThumbPaddingLeft 1, ThumbPaddingRight 2, rightAligned 3. The
         * names keep their differing capitalization, so match them exactly.
         */
        public static final int[] Switch = new int[]{2130968576, 2130968577, 2130968578, 2130968923};
        public static final int Switch_LeftAligned = 0;
        public static final int Switch_ThumbPaddingLeft = 1;
        public static final int Switch_ThumbPaddingRight = 2;
        public static final int Switch_rightAligned = 3;
        public static final int[] SwitchCompat = new int[]{16843044, 16843045, 16843074, 2130968942, 2130968954,
                2130968971, 2130968972, 2130968976, 2130968995, 2130968996, 2130968997, 2130969022, 2130969023,
                2130969024};
        public static final int[] SwitchPreference = new int[]{16843247, 16843248, 16843249, 16843627, 16843628,
                2130968715, 2130968969, 2130968970, 2130968977, 2130968978};
        public static final int[] SwitchPreferenceCompat = new int[]{16843247, 16843248, 16843249, 16843627,
                16843628, 2130968715, 2130968969, 2130968970, 2130968977, 2130968978};
        public static final int[] TextAppearance = new int[]{16842901, 16842902, 16842903, 16842904, 16842906,
                16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130968767, 2130968777,
                2130968979, 2130968990};
        /**
         * Holds only fontMaxScale, the same ID found at BottomBarItem[5].
         */
        public static final int[] TextView = new int[]{2130968768};
        public static final int TextView_fontMaxScale = 0;
        /**
         * Thirty-seven theme attributes. The R$attr constants are members of this array, for example
         * floatDialogStyle at position 17 and themeStyle at 34, so an ID changed in one class must
         * change in the other.
         */
        public static final int[] Theme_Zui = new int[]{16842966, 16842968, 16843699, 16843700, 2130968591,
                2130968592, 2130968627, 2130968646, 2130968647, 2130968684, 2130968695, 2130968696, 2130968701,
                2130968703, 2130968706, 2130968713, 2130968739, 2130968757, 2130968758, 2130968799, 2130968810,
                2130968836, 2130968847, 2130968856, 2130968857, 2130968869, 2130968884, 2130968893, 2130968897,
                2130968902, 2130968909, 2130968910, 2130968911, 2130968944, 2130968993, 2130969001, 2130969002};
        public static final int Theme_Zui_android_paddingEnd = 3;
        public static final int Theme_Zui_android_paddingLeft = 0;
        public static final int Theme_Zui_android_paddingRight = 1;
        public static final int Theme_Zui_android_paddingStart = 2;
        /**
         * isHorizontal is position 20, so it reads the ID 2130968810 stored at Theme_Zui[20].
         */
        public static final int Theme_Zui_isHorizontal = 20;
        /**
         * preferenceActivatedBackground is position 27. Only six of the 37 positions have named
         * constants in this class.
         */
        public static final int Theme_Zui_preferenceActivatedBackground = 27;
        @Deprecated
        public static final int[] Toolbar = new int[]{16842927, 16843072, 2130968654, 2130968670, 2130968671,
                2130968686, 2130968687, 2130968688, 2130968689, 2130968690, 2130968691, 2130968848, 2130968849,
                2130968851, 2130968855, 2130968864, 2130968865, 2130968890, 2130968963, 2130968964, 2130968965,
                2130969005, 2130969006, 2130969007, 2130969008, 2130969009, 2130969010, 2130969011, 2130969012,
                2130969013};
        public static final int[] View = new int[]{16842752, 16842970, 2130968878, 2130968879, 2130968992};
        public static final int[] ViewBackgroundHelper = new int[]{16842964, 2130968641, 2130968642};
        public static final int[] ViewStubCompat = new int[]{16842960, 16842994, 16842995};
        /**
         * The lowercase name is kept exactly as written. horizontalProgressLayoutX takes position 0
         * because its ID is the smaller of the two.
         */
        public static final int[] progressDialogX = new int[]{2130968791, 2130968912};
        public static final int progressDialogX_horizontalProgressLayoutX = 0;
        public static final int progressDialogX_progressLayoutX = 1;
    }

    /**
     * XML resource IDs, passed to Resources.getXml to obtain a parser for the file.
     */
    public static final class xml {
        public static final int standard_keyboard_view_letter_number_key = 2131951618;
        public static final int standard_keyboard_view_symbols_key = 2131951619;
    }
}
