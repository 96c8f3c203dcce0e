/*
 * Backs the avatar chooser's dialog list: each MenuOption becomes one row showing its icon and
 * label, and a row's position doubles as its id.
 */
package flipboard.gui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import res.LayoutIds
import res.ViewIds

internal class OptionsAdapter(private val options: List<MenuOption>) : BaseAdapter() {

    override fun getItem(position: Int): MenuOption {
        return options[position]
    }

    override fun getCount(): Int {
        return options.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row is reused when given; icon and label are rebound each time, so a reused
        // row never shows a stale option.
        val view = convertView ?: LayoutInflater.from(parent.context).inflate(LayoutIds.avatar_option, parent, false)
        val item = options[position]
        view.findViewById<ImageView>(ViewIds.optionIcon).setImageResource(item.iconRes)
        view.findViewById<TextView>(ViewIds.optionLabel).setText(item.labelRes)
        return view
    }
}
