package zui.widget;

public interface IKeyboardViewX$OnKeyCharPressListener {
    /**
     * When normal char key pressed, try to handle it
     *
     * @param key the string of this pressed char key
     * @return attempt to handle this key
     */
    boolean onKeyCharPress(String key);
}
