package metrics

import flipboard.model.Metric
import java.util.Locale

/** The label a metric shows: its display name, or its type when it has none. */
fun metricLabel(metric: Metric): String = metric.displayName ?: typeLabel(metric.type)

/** The label for [count] items of [metricType], e.g. "Followers" for type "follower". */
fun metricCountLabel(metricType: String, count: Int): String {
    val label = typeLabel(metricType)
    return if (count == 1 || label.endsWith("s")) label else label + "s"
}

private fun typeLabel(type: String?): String =
    (type ?: "").replace('_', ' ').replaceFirstChar { it.titlecase(Locale.getDefault()) }
