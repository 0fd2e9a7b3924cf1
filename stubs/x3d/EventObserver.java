package x3d;

import java.awt.Event;

/**
 * Stand-in for the X3D browser's observer interface, not the real browser's API: what the browser
 * hands to the observers that an applet registers with it.
 */
public interface EventObserver {
    /** An AWT event of the browser's view. */
    boolean onEvent(Event e);

    /** A browser event. */
    boolean onEvent(int element, Object source, Object userobj);
}
