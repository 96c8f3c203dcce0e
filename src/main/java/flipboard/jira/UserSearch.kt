package flipboard.jira

import flipboard.jira.model.User
import flipboard.service.FlipboardManager as AppManager
import io.reactivex.rxjava3.core.Observable as l_2
import io.reactivex.rxjava3.core.ObservableSource as o_2
import io.reactivex.rxjava3.functions.Function as f_2

/**
 * Blank or whitespace-only text returns an empty list without calling the service. Search errors
 * also yield an empty list.
 */
internal object UserSearch : f_2<CharSequence, o_2<out List<User>>> {
  override fun apply(newText: CharSequence): o_2<out List<User>> =
      if (newText.isBlank()) {
        l_2.just(emptyList<User>())
      } else {
        AppManager.instance.jiraManager.service.searchUsers(newText.toString())
            .onErrorReturn(EmptyUserListOnError)
      }
}
