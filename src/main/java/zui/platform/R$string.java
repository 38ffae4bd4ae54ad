package zui.platform;

/**
 * String resource IDs. getString resolves them for the current locale, so the int must never be
 * shown to the user as text.
 */
public final class R$string {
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
