/*
 * Lists the user's muted source domains and authors, read from the current user state, in a list
 * whose rows can each be toggled between muted and unmuted. Toggling only changes the item and its
 * row. When the activity is finishing, onPause unmutes the items left toggled off and sets an OK
 * result. The adapter loads its data in its own init from userState, so onCreate must assign
 * userState before building the adapter. Domains and authors are shown in one combined list but
 * are also kept in separate lists, so the changes can be applied per kind.
 */
package flipboard.activities

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import dk.ColorUtils
import util.getColor
import util.getDrawable
import flipboard.gui.PopoverWindow
import flipboard.model.UserState
import app.startup.setTextWithDrawable
import res.ColorRes2
import res.DrawableIds
import res.LayoutIds
import res.StringIds
import res.ViewIds

class MuteActivity : FlipboardActivity() {
  /**
   * A snapshot taken in onCreate. The adapter's init reads it, so it must be set before
   * MuteAdapter is constructed.
   */
  private lateinit var userState: UserState.State
  private lateinit var muteAdapter: MuteAdapter

  /**
   * Base type for both kinds of row. name is the displayed label and also the diff key, and every
   * item starts muted.
   */
  private abstract class MuteItem(
    val name: String,
    var isMuted: Boolean = true
  )

  private inner class MutedAuthorItem(
    val author: UserState.MutedAuthor
  ) : MuteItem(author.authorDisplayName ?: author.authorUsername ?: "")

  /**
   * The name is both the row label and the value sent when unmuting.
   */
  private inner class MutedDomainItem(name: String) : MuteItem(name)

  private inner class MuteAdapter(private val onListUpdated: (Boolean) -> Unit) :
    ListAdapter<MuteItem, MuteViewHolder>(object : DiffUtil.ItemCallback<MuteItem>() {
      /**
       * Items are matched by name alone, so a domain and an author with the same name count as the
       * same item.
       */
      override fun areItemsTheSame(
        oldItem: MuteItem,
        newItem: MuteItem
      ) = oldItem.name == newItem.name

      override fun areContentsTheSame(
        oldItem: MuteItem,
        newItem: MuteItem
      ) = oldItem.isMuted == newItem.isMuted
    }
  ) {
    // These hold the same objects as the submitted list. applyMuteChanges reads them instead of
    // currentList, so that authors and domains stay separated by kind.
    val authorItems = mutableListOf<MutedAuthorItem>()
    val domainItems = mutableListOf<MutedDomainItem>()

    init {
      // Missing data or a null list leaves the matching list empty.
      userState.data?.mutedSourceDomains?.let { domainItems.addAll(it.map { MutedDomainItem(it) }) }
      userState.data?.mutedAuthors?.let { authorItems.addAll(it.map { MutedAuthorItem(it) }) }
      // Domains come before authors. For example, two domains and one author give three rows, with
      // the author last.
      submitList(domainItems + authorItems)
    }

    private fun toggleAuthorClicked(item: MuteItem, holder: MuteViewHolder, view: View) {
      // Changes the held item in place. applyMuteChanges later reads the flag through authorItems.
      item.isMuted = !item.isMuted
      holder.updateMuteState(item.isMuted)
    }

    private fun toggleDomainClicked(item: MuteItem, holder: MuteViewHolder, view: View) {
      // Same in-place change, read later through domainItems.
      item.isMuted = !item.isMuted
      holder.updateMuteState(item.isMuted)
    }

    override fun onCurrentListChanged(previousList: List<MuteItem>, currentList: List<MuteItem>) {
      super.onCurrentListChanged(previousList, currentList)
      onListUpdated(currentList.isEmpty())
    }

    override fun onBindViewHolder(holder: MuteViewHolder, i: Int) {
      val item = getItem(i)
      // Both branches bind the same way and differ only in which toggle handler the button calls.
      when (item) {
        is MutedAuthorItem -> {
          holder.nameView.text = item.name
          holder.updateMuteState(item.isMuted)
          holder.muteButton.setOnClickListener {
            toggleAuthorClicked(item, holder, it)
          }
        }
        is MutedDomainItem -> {
          holder.nameView.text = item.name
          holder.updateMuteState(item.isMuted)
          holder.muteButton.setOnClickListener {
            toggleDomainClicked(item, holder, it)
          }
        }
      }
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int) =
      MuteViewHolder(
        LayoutInflater.from(parent.context)
          .inflate(LayoutIds.mute_list_row, parent, false)
      )
  }

  private inner class MuteViewHolder(root: View) : RecyclerView.ViewHolder(root) {
    val nameView = root.findViewById<TextView>(ViewIds.mute_list_item_name)
    val muteButton = root.findViewById<Button>(ViewIds.mute_list_item_mute)
    fun updateMuteState(isMuted: Boolean) {
      muteButton.isSelected = !isMuted
      // A muted row shows a button labelled to unmute, and an unmuted row one labelled to mute.
      muteButton.setText(if (isMuted) StringIds.unmute else StringIds.mute)
    }
  }

  private fun showEmptyViewPopup(view: View) {
    PopoverWindow(
      this, view, PopoverWindow.Orientation.VERTICAL,
      hintTextRes = StringIds.mute_list_empty_tooltip, useDarkStyle = false
    ).apply {
      dismissable = true
      show()
    }
  }

  /**
   * For each kind, collects the items toggled off and makes one unmute call, but only when that
   * list is non-empty. Authors are passed as objects and domains by name. The OK result is set
   * whether or not anything changed.
   */
  private fun applyMuteChanges() {
    muteAdapter.run {
      authorItems.filter { !it.isMuted }.map { it.author }.let {
        if (it.isNotEmpty()) {
          flipboard.service.FlipboardManager.instance.user.unmuteAuthors(it)
        }
      }
      domainItems.filter { !it.isMuted }.map { it.name }.let {
        if (it.isNotEmpty()) {
          flipboard.service.FlipboardManager.instance.user.unmuteSourceDomains(it)
        }
      }
    }
    setResult(Activity.RESULT_OK)
  }

  /**
   * Fills the empty-state title, the message with a tinted overflow icon tied to the given
   * character, and the info tap that opens the hint popover.
   */
  private fun setupEmptyView() = findViewById<View>(ViewIds.mute_list_empty_root).also { view ->
    findViewById<TextView>(ViewIds.mute_list_empty_title).setText(StringIds.mute_list_empty_title)
    findViewById<TextView>(ViewIds.mute_list_empty_message).setTextWithDrawable(
      getString(StringIds.mute_list_empty_message),
      ColorUtils.tint(
        getDrawable(this, DrawableIds.ic_overflow_menu),
        getColor(this, ColorRes2.icon_tint)
      ),
      '\u22ee'
    )
    findViewById<View>(ViewIds.mute_list_empty_info)
      .setOnClickListener {
        showEmptyViewPopup(it)
      }
  }

  override fun getScreenName() = "mute"

  override fun onCreate(bundle: Bundle?) {
    super.onCreate(bundle)
    // Returns before the user state or layout is touched when the base class has already finished
    // the activity.
    if (isFinishing) return
    userState = flipboard.service.FlipboardManager.instance.user.userState.state
    setContentView(LayoutIds.activity_mute)
    setToolbar(findViewById(ViewIds.toolbar))
    toolbar.title = getText(StringIds.muted_items_title)
    val emptyView = setupEmptyView().apply {
      isVisible = false  // initially hidden, will be made visible when adapter has no data
    }
    // Built after userState is assigned and emptyView exists, since its init and its callback need
    // both.
    muteAdapter = MuteAdapter { emptyView.isVisible = it }
    muteAdapter.apply {
      findViewById<RecyclerView>(ViewIds.mute_list).adapter = this
    }
  }

  override fun onPause() {
    super.onPause()
    // Limited to finishing, so moving to the background does not apply unmutes.
    if (isFinishing) {
      applyMuteChanges()
    }
  }
}
