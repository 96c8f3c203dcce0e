/*
 * Empty sealed class that cannot be instantiated directly and admits only a closed set of
 * subclasses.
 */
package app.startup

sealed class PrivateCtorBase
