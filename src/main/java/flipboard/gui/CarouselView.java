package flipboard.gui;

/**
 * A carousel whose page indicator shows filled pages in another colour.
 */
public interface CarouselView {
    /** Whether the page at [index] is filled (shows content rather than an empty slot). */
    boolean isPageFilled(int index);
}
