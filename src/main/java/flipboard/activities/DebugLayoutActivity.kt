/*
 * Shows layout templates from TemplateListAdapter, as a two-column grid on tablets and in the
 * layout's list otherwise.
 */
package flipboard.activities

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ListView
import flipboard.service.FlipboardManager
import res.LayoutIds
import res.ViewIds

class DebugLayoutActivity : BaseActivity() {
	override fun getScreenName() = "debug_layout"

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		val layoutId = LayoutIds.debug_layout
		setContentView(layoutId)

		// A second, detached copy of the layout is built and then replaces the first content view,
		// so the list-or-grid swap happens before it is attached.
		val view = View.inflate(this, layoutId, null) as ViewGroup
		val adapter = TemplateListAdapter(this)
		if (FlipboardManager.instance.isTabletMode) {
			view.removeView(view.findViewById(ViewIds.layout_list))
			val grid = GridView(this)
			grid.adapter = adapter
			grid.numColumns = 2
			grid.onItemClickListener = adapter
			view.addView(grid)
		} else {
			view.findViewById<ListView>(ViewIds.layout_list).run {
				this.adapter = adapter
				onItemClickListener = adapter
			}
		}
		setContentView(view)
		toolbar.title = "Layout templates"
	}
}
