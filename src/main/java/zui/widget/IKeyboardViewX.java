package zui.widget;

public interface IKeyboardViewX {

    interface OnKeyCharPressListener {
        /**
         * When normal char key pressed, try to handle it
         *
         * @param key the string of this pressed char key
         * @return attempt to handle this key
         */
        boolean onKeyCharPress(String key);
    }

    interface OnKeyDeletePressListener {
        /**
         * When zui edit text delete button pressed, try to handle it
         *
         * @return attempt to handle this key
         */
        boolean onKeyDeletePress();
    }

    interface OnKeyDonePressListener {
        /**
         * When zui edit text done button pressed, try to handle it
         *
         * @return attempt to handle this key
         */
        boolean onKeyDonePress();
    }

    interface OnKeyPressHapticFeedbackListener {
        /**
         * Provide callback entry so outer caller can preform haptic feedback
         */
        void onKeyPressHapticFeedback();
    }

    interface OnKeyPressPlaySoundEffectListener {
        /**
         * Provide callback entry so outer caller can Play Sound Effect
         */
        void onKeyPressPlaySoundEffect();
    }
}
