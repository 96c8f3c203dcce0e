package gif

import coil.ComponentRegistry

/**
 * Adds the animated GIF decoder to an image loader's components. Coil's gif module is not on
 * the class path here, so GIFs decode through the default decoder as still images.
 */
object GifDecodeConfig {
    fun install(builder: ComponentRegistry.Builder) {
    }
}
