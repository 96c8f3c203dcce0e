package flipboard.gui

// A function that does nothing.
internal object UnitLambda : () -> Unit {
    /**
     * Does nothing and returns Unit; one shared instance serves every no-op callback.
     */
    override fun invoke() {}
}
