package extensions

/** How far [value] lies from [start] to [end], clamped to 0..1 (start gives 0, end gives 1). */
fun fractionBetween(value: Float, start: Float, end: Float): Float =
    ((value - start) / (end - start)).coerceIn(0f, 1f)
