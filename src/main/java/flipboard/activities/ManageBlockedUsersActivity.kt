/*
 * Shows the user's blocked accounts, fetched from the server when the activity is created, in a
 * list whose rows can each be toggled between blocked and unblocked. Toggling only changes the
 * item and its row. Unblock requests are sent in onPause, and only when the activity is finishing,
 * for the rows left toggled off. The adapter reports whether its list is empty, which drives the
 * empty-state view. That view starts hidden.
 */
package flipboard.activities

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
import util.RxUtils.observeOnMain
import util.RxUtils.subscribeOnIo
import flipboard.gui.CustomToast
import flipboard.gui.PopoverWindow
import flipboard.model.FeedSectionLink
import flipboard.model.flapresponse.BlockedUsersResponse
import flipboard.service.FlipboardManager
import app.messaging.NoOpConsumer
import util.bindToActivity
import app.startup.setTextWithDrawable
import res.ColorRes2
import res.DrawableIds
import res.LayoutIds
import res.StringIds
import res.ViewIds

class ManageBlockedUsersActivity : FlipboardActivity() {
  /**
   * Assigned in onCreate. unblockChangedUsers reads it in onPause, so onCreate must have reached
   * that assignment first.
   */
  private lateinit var blockAdapter: BlockAdapter

  /**
   * Every fetched user starts as blocked. Toggles flip the flag in place, and only rows left false
   * are unblocked on exit.
   */
  private inner class BlockedUserItem(val link: FeedSectionLink, var isBlocked: Boolean = true)

  private inner class BlockAdapter(private val onListUpdated: (Boolean) -> Unit) :
    ListAdapter<BlockedUserItem, BlockViewHolder>(object : DiffUtil.ItemCallback<BlockedUserItem>() {
      /**
       * Rows are matched by their link, so equal links are treated as the same row.
       */
      override fun areItemsTheSame(
        oldItem: BlockedUserItem,
        newItem: BlockedUserItem
      ) = oldItem.link == newItem.link

      override fun areContentsTheSame(
        oldItem: BlockedUserItem,
        newItem: BlockedUserItem
      ) = oldItem.isBlocked == newItem.isBlocked
    }
  ) {
    private fun toggleItemClicked(item: BlockedUserItem, holder: BlockViewHolder, view: View) {
      // The held item is changed directly instead of submitting a new list, so unblockChangedUsers
      // later sees the change in currentList.
      item.isBlocked = !item.isBlocked
      holder.updateMuteState(item.isBlocked)
    }

    override fun onCurrentListChanged(previousList: List<BlockedUserItem>, currentList: List<BlockedUserItem>) {
      super.onCurrentListChanged(previousList, currentList)
      // Runs after each committed submitList and passes true when there are no rows; the callback
      // uses that value as the empty view's visibility.
      onListUpdated(currentList.isEmpty())
    }

    override fun onBindViewHolder(holder: BlockViewHolder, i: Int) {
      val item = getItem(i)
      holder.nameView.text = item.link.title
      // Rebinding sets the label from the item, so a recycled row does not keep another user's
      // state. The listener is replaced each time for the same reason.
      holder.updateMuteState(item.isBlocked)
      holder.muteButton.setOnClickListener {
        toggleItemClicked(item, holder, it)
      }
    }

    override fun onCreateViewHolder(parent: ViewGroup,  i: Int) =
      BlockViewHolder(
        LayoutInflater.from(parent.context)
          .inflate(LayoutIds.mute_list_row, parent, false)
      )
  }

  private inner class BlockViewHolder(root: View) : RecyclerView.ViewHolder(root) {
    val nameView = root.findViewById<TextView>(ViewIds.mute_list_item_name)
    val muteButton = root.findViewById<Button>(ViewIds.mute_list_item_mute)
    fun updateMuteState(isMuted: Boolean) {
      // The selected state is the inverse of blocked: a blocked row shows an unselected button
      // labelled to unblock.
      muteButton.isSelected = !isMuted
      muteButton.setText(if (isMuted) StringIds.block_list_unblock else StringIds.block_user)
    }
  }

  private fun showEmptyViewPopup(view: View) {
    // The popover is anchored to the tapped view, uses the light style and can be dismissed.
    PopoverWindow(
      this, view, PopoverWindow.Orientation.VERTICAL,
      hintTextRes = StringIds.block_list_empty_tooltip, useDarkStyle = false
    ).apply {
      dismissable = true
      show()
    }
  }

  /**
   * Collects the user IDs of rows toggled off. For example, three rows with only the second
   * toggled give one ID in a single request. When nothing was toggled, no request is made.
   */
  private fun unblockChangedUsers() {
    blockAdapter.currentList
      .filter { !it.isBlocked }
      .map { it.link.userID }
      .let { unblockedIds ->
        if (unblockedIds.isNotEmpty()) {
          // Runs on the IO scheduler, is observed on the main thread and is bound to the activity.
          // A success result is ignored; an error shows a toast.
          observeOnMain(
            subscribeOnIo(
              FlipboardManager.instance.flapClient
                .client
                .unblockUsers(unblockedIds, "flipboard")
                .bindToActivity(this)
            )
          )
            .doOnError {
              CustomToast.showToastOnActivity(this, getString(StringIds.unblock_error))
            }
            .subscribe(NoOpConsumer())
        }
      }
  }

  /**
   * Returns the empty-state root after filling its title and its message, which gets a tinted
   * overflow icon tied to the given character, and after making a tap on the info view open the
   * hint popover.
   */
  private fun setupEmptyView() = findViewById<View>(ViewIds.mute_list_empty_root).also { view ->
    findViewById<TextView>(ViewIds.mute_list_empty_title).setText(StringIds.block_list_empty_title)
    findViewById<TextView>(ViewIds.mute_list_empty_message).setTextWithDrawable(
      getString(StringIds.block_list_empty_message),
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

  override fun getScreenName() = "manage_blocked_users"

  override fun onCreate(bundle: Bundle?) {
    super.onCreate(bundle)
    setContentView(LayoutIds.activity_manage_blocked_users)
    setToolbar(findViewById(ViewIds.toolbar))
    toolbar.title = getText(StringIds.blocked_users_title)
    val emptyView = setupEmptyView().apply {
      isVisible = false  // initially hidden, will be made visible when adapter has no data
    }
    // Shown before the fetch starts; both the success path and the error path dismiss it.
    createProgressDialogBuilder().show()

    // Built after emptyView exists, because the callback captures it.
    blockAdapter = BlockAdapter { emptyView.isVisible = it }
    blockAdapter.apply {
      findViewById<RecyclerView>(ViewIds.blocked_users_list).adapter = this
    }

    observeOnMain(
      subscribeOnIo(
        FlipboardManager.instance.flapClient
          .client
          .getBlockedUsers("flipboard")
          .bindToActivity(this)
      )
    )
      .doOnNext {
        // Each fetched link becomes an item that starts blocked. Submitting the list fires
        // onCurrentListChanged, which updates the empty view.
        blockAdapter.submitList(it.items.map { BlockedUserItem(it) })
        dismissProgressDialog()
      }
      .doOnError {
        // No list is submitted here, so the empty view keeps its initial hidden state.
        dismissProgressDialog()
      }
      .subscribe(NoOpConsumer())
  }

  override fun onPause() {
    super.onPause()
    // Limited to finishing, so moving to the background does not send unblock requests.
    if (isFinishing) {
      unblockChangedUsers()
    }
  }
}
