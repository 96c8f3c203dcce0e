/*
 * Turns any search error into an empty user list, so a failed search reads as no matches.
 */
package flipboard.jira

import flipboard.jira.model.User
import io.reactivex.rxjava3.functions.Function

internal object EmptyUserListOnError : Function<Throwable, List<User>> {
  override fun apply(error: Throwable): List<User> = emptyList()
}
