package flipboard.jira

import flipboard.jira.model.User
import flipboard.service.FlipboardManager as AppManager
import wk.l_2
import wk.o_2
import zk.f_2

/**
 * Blank or whitespace-only text returns an empty list without calling the service. Search errors
 * also yield an empty list.
 */
internal object UserSearch : f_2<CharSequence, o_2<out List<User>>> {
  override fun apply(newText: CharSequence): o_2<out List<User>> =
      if (newText.isBlank()) {
        l_2.d0(emptyList<User>())
      } else {
        AppManager.instance.jiraManager.service.searchUsers(newText.toString())
            .k0(EmptyUserListOnError)
      }
}
