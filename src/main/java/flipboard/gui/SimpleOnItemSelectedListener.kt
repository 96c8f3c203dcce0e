package flipboard.gui

import android.view.View
import android.widget.AdapterView

/** An OnItemSelectedListener whose callbacks do nothing; subclasses override the ones they need. */
open class SimpleOnItemSelectedListener : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {}

    override fun onNothingSelected(parent: AdapterView<*>) {}
}
