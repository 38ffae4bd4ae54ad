package zui.platform;

/**
 * Each value here also appears in the R$styleable.Theme_Zui array, for example
 * dialogTitleVerticalPadding at position 15. A value changed in one place must change in the
 * other.
 */
public final class R$attr {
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
