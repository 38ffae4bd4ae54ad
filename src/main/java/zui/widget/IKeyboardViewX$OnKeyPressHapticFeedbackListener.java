package zui.widget;

public interface IKeyboardViewX$OnKeyPressHapticFeedbackListener {
    /**
     * Provide callback entry so outer caller can preform haptic feedback
     */
    void onKeyPressHapticFeedback();
}
