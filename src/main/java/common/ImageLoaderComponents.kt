package common

import coil.ComponentRegistry
import coil.decode.BitmapFactoryDecoder

/**
 * The decoders image loaders of the app are built with. Only the bitmap decoder of coil-base is
 * served to this build (GIF and SVG decoders live in coil-gif and coil-svg).
 */
object ImageLoaderComponents {
    @JvmStatic
    fun addDecoders(builder: ComponentRegistry.Builder): ComponentRegistry.Builder =
        builder.add(BitmapFactoryDecoder.Factory())
}
