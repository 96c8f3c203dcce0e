package flipboard.model;

/**
 * A row of three bricks: this one on the left, then secondColumn and thirdColumn (null when
 * missing).
 */
public class TripleBrick extends ConfigBrick {
    public ConfigBrick secondColumn;
    public ConfigBrick thirdColumn;

    @Override
    public boolean isTripleBrick() {
        return true;
    }
}
