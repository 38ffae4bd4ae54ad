package zui.platform;

/**
 * Layout resource IDs for LayoutInflater.inflate or setContentView. Like every constant in these
 * classes, they are inlined into callers at compile time.
 */
public final class R$layout {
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
