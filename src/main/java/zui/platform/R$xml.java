package zui.platform;

/**
 * XML resource IDs, passed to Resources.getXml to obtain a parser for the file.
 */
public final class R$xml {
    public static final int standard_keyboard_view_letter_number_key = 2131951618;
    public static final int standard_keyboard_view_symbols_key = 2131951619;
}
