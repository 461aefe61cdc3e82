package app.bookmark;

/**
 * A joystick's touch: onMove gets the handle's offset over the base radius, each in [-1, 1].
 */
public interface JoystickListener {

    void onPress();

    void onMove(float x, float y);

    void onRelease();
}
