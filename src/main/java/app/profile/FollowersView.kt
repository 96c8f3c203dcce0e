/*
 * Builds bottom-sheet content for a user's followers: a title showing authorName above a ListView
 * backed by an ArrayAdapter. The layout is returned at once with an empty list. Names are added
 * later, when getFollowers completes on an IO thread and delivers on the main thread. A failure
 * shows its message, or the exception text, in a short toast. build returns the same view as
 * createView.
 */
package app.profile

import android.content.Context
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * The followers of a user, shown in a bottom sheet: a title and the list of follower names.
 */
class FollowersView(private val context: Context, private val userId: String, private val authorName: String?) {

    fun createView(): View {
        val title = TextView(context).apply { text = authorName }
        val adapter = ArrayAdapter<String>(context, android.R.layout.simple_list_item_1)
        val list = ListView(context).apply { this.adapter = adapter }
        FlipboardManager.instance.flapClient.api.getFollowers(userId, null)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                val items = result.items.orEmpty()
                // Each follower shows its title, else its author display name, else an empty row.
                // A null item list adds no rows.
                adapter.addAll(items.map { it.title ?: it.authorDisplayName ?: "" })
            }, { e ->
                Toast.makeText(context, e.localizedMessage ?: e.toString(), Toast.LENGTH_SHORT).show()
            })
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(title)
            addView(list)
        }
    }

    fun build(): View = createView()
}
