package ek

/**
 * A view inside a section page that wants to know when its page becomes visible or hidden.
 */
interface PageLifecycle {

    /** Called with true when the page comes on screen and false when it leaves; returns the new state. */
    fun onPageVisibilityChanged(visible: Boolean): Boolean
}
