/*
 * Single-method callback that tells an implementer whether its carousel page is active.
 */
package flipboard.gui.section

interface CarouselActiveListener {

    fun setCarouselPageActive(active: Boolean)
}
