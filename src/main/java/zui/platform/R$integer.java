package zui.platform;

/**
 * Integer resource IDs. Read the configured number through Resources.getInteger, because the
 * constant itself is only the key.
 */
public final class R$integer {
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
