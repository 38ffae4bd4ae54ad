package zui.widget;

public interface IKeyboardViewX$OnKeyPressPlaySoundEffectListener {
    /**
     * Provide callback entry so outer caller can Play Sound Effect
     */
    void onKeyPressPlaySoundEffect();
}
