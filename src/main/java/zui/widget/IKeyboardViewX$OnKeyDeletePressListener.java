package zui.widget;

public interface IKeyboardViewX$OnKeyDeletePressListener {
    /**
     * When zui edit text delete button pressed, try to handle it
     *
     * @return attempt to handle this key
     */
    boolean onKeyDeletePress();
}
