/*
 * Maps each query to a user search. Blank text gives an empty list without a network call, and
 * search errors become an empty list, so the switchMap upstream never ends with an error.
 */
package flipboard.jira

import flipboard.jira.model.User
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function

internal object UserSearch : Function<CharSequence, ObservableSource<out List<User>>> {
  override fun apply(newText: CharSequence): ObservableSource<out List<User>> =
      if (newText.isBlank()) {
        Observable.just(emptyList<User>())
      } else {
        FlipboardManager.instance.jiraManager.service.searchUsers(newText.toString())
            .onErrorReturn(EmptyUserListOnError)
      }
}
