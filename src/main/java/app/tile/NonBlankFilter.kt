/*
 * Rx predicate that passes only strings containing some non-whitespace character.
 */
package app.tile

import io.reactivex.rxjava3.functions.Predicate

internal object NonBlankFilter : Predicate<String> {
    override fun test(t: String): Boolean = t.isNotBlank()
}
