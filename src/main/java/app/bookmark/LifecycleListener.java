package app.bookmark;

/**
 * A joystick's click: start() on touch down, stop() once the touch has turned into a drag.
 */
public interface LifecycleListener {

    void start();

    void stop();
}
