package flipboard.model

import json.BaseModel

/**
 * One count shown on a profile or magazine header: its [type] ("followers", "articles", ...), the
 * label to show, the number ([raw]) and its display text ([value], e.g. "1.2K").
 */
class Metric(
    var type: String? = null,
    var displayName: String? = null,
    var raw: Int = 0,
    var value: String? = null,
) : BaseModel()
