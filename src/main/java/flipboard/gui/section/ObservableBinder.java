package flipboard.gui.section;

/**
 * An attribution view whose foreground colors can be switched to the inverted set (for a dark
 * background behind it).
 */
public interface ObservableBinder {

    void setInverted(boolean inverted);
}
