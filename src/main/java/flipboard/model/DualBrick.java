package flipboard.model;

/**
 * A row of two bricks: this one on the left and childBrick (null when alone) beside it.
 */
public class DualBrick extends ConfigBrick {
    public ConfigBrick childBrick;

    @Override
    public boolean isDualBrick() {
        return true;
    }
}
