package zui.widget;

public interface IKeyboardViewX$OnKeyDonePressListener {
    /**
     * When zui edit text done button pressed, try to handle it
     *
     * @return attempt to handle this key
     */
    boolean onKeyDonePress();
}
