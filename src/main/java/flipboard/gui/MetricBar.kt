/*
 * Shows a horizontal row with one child view per metric type, kept in a map by type so that a type
 * is never added twice. Callers set a selectability predicate, either directly or through
 * setMetrics, then add metrics and later refresh their labels or counts. The update calls can hide
 * an entry whose value is zero or less. Selection can change in two ways: assigning selectedMetric
 * highlights the matching child, and tapping a child selects it when the predicate allows, then
 * notifies onMetricClickListener. The default predicate rejects every type, so it has to be
 * replaced before any selection takes effect.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import util.getAttrColor
import flipboard.model.Metric
import metrics.metricCountLabel
import metrics.metricLabel
import res.R

/**
 * Shows a metric bar, letting the user select which metric to display.
 */
class MetricBar(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    /**
     * Mirrors the child views by Metric.type, so removal and updates can find a view without
     * walking the layout; it must stay in step with addView and removeView.
     */
    private val metricViews = mutableMapOf<String, MetricItemView>()

    var selectableMetric: (String?) -> Boolean = { false }
    var onMetricClickListener: ((String) -> Unit)? = null
    /**
     * A value the predicate rejects leaves the previous selection unchanged. Null is stored only
     * if the predicate accepts null, and in that case every view is deselected.
     */
    var selectedMetric: String? = null
        set(value) {
            if (selectableMetric(value)) {
                field = value
                for ((type, view) in metricViews) {
                    view.isSelected = value == type
                }
            }
        }

    /**
     * Both colors are read from the theme once at construction, and setSelected uses them each
     * time a child changes state.
     */
    var selectedTextColor = context.getAttrColor(R.attr.metricSelectedTextColor)
    var unselectedTextColor = context.getAttrColor(R.attr.metricUnselectedTextColor)

    init {
        orientation = HORIZONTAL
    }

    fun addMetric(metric: Metric) =
            addMetricView(metric, false)

    /**
     * Adds a new metric view to the bar.
     *
     * @param metric The metric to add.
     */
    fun addMetricView(metric: Metric, beginning: Boolean = false): View? {
        // A duplicate type returns null and leaves the existing view and its values unchanged.
        if (!metricViews.containsKey(metric.type)) {
            val metricItemView = MetricItemView(context).apply {
                bindType(metric.type)
                setValues(metricLabel(metric), metric.value)
            }
            if (beginning) {
                // Index 0 places the view first in the row.
                addView(metricItemView, 0)
            } else {
                addView(metricItemView)
            }
            metricViews[metric.type] = metricItemView
            return metricItemView
        }
        return null
    }

    /**
     * Removes a metric by type from the metric bar.
     *
     * @param metricType The type of metric to remove. See [Metric.type].
     */
    fun removeMetric(metricType: String) {
        if (metricViews.containsKey(metricType)) {
            removeView(metricViews[metricType])
            metricViews.remove(metricType)
        }
    }

    /**
     * Adds the given metrics and sets which of them can be selected.
     */
    fun setMetrics(metrics: List<Metric>, isSelectableMetric: (String?) -> Boolean) {
        selectableMetric = isSelectableMetric
        // Existing entries are not cleared, so metrics whose type is already present are skipped.
        metrics.forEach { addMetricView(it) }
    }

    fun updateMetric(metric: Metric, shouldHideWhenZero: Boolean = false) {
        metricViews[metric.type]?.apply {
            setValues(metricLabel(metric), metric.value)
            // For example, raw 0 with shouldHideWhenZero true gives GONE, while raw 5 gives
            // VISIBLE. With shouldHideWhenZero false the view is always VISIBLE, which also brings
            // back a view hidden earlier.
            val noValue = metric.raw <= 0
            val keepVisible = !shouldHideWhenZero || !noValue
            visibility = if (keepVisible) VISIBLE else GONE
        }
    }

    fun updateMetricCount(metricType: String, count: Int, shouldHideWhenZero: Boolean = false) {
        metricViews[metricType]?.apply {
            // The label is built from the type and the count, and the value is the count as
            // decimal text.
            setValues(metricCountLabel(metricType, count), count.toString())
            val noValue = count <= 0
            val keepVisible = !shouldHideWhenZero || !noValue
            visibility = if (keepVisible) VISIBLE else GONE
        }
    }

    /**
     * A single view in the [MetricBar]. Holds a name and value.
     */
    private inner class MetricItemView(context: Context) : LinearLayout(context) {
        private val nameTextView by bindView<TextView>(R.id.metric_name)
        private val valueTextView by bindView<TextView>(R.id.metric_value)

        init {
            // The item layout is inflated into this view, so the two text views found by id live
            // inside it.
            LayoutInflater.from(context).inflate(R.layout.metric_bar_item, this)
            orientation = VERTICAL
            setBackgroundResource(R.drawable.metric_bar_item_background)
        }

        fun setValues(name: String, value: String) {
            nameTextView.text = name
            valueTextView.text = value
        }

        fun bindType(type: String) {
            setOnClickListener {
                // The assignment goes through the outer setter, which updates every item's
                // highlight. The listener runs even when the type cannot be selected.
                if (selectableMetric(type)) {
                    selectedMetric = type
                    isSelected = true
                }
                onMetricClickListener?.invoke(type)
            }
            // An item added after a selection already exists starts out highlighted when its type
            // matches.
            isSelected = type == selectedMetric
        }

        /**
         * Text colors follow the selected state however that state is set.
         */
        override fun setSelected(selected: Boolean) {
            super.setSelected(selected)
            val textColor = if (selected) selectedTextColor else unselectedTextColor
            nameTextView.setTextColor(textColor)
            valueTextView.setTextColor(textColor)
        }
    }
}
