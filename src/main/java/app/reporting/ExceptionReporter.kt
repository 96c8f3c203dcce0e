/*
 * Receives a throwable together with a string code to report it under.
 */
package app.reporting

interface ExceptionReporter {
	fun reportException(throwable: Throwable, code: String)
}
