/*
 * Key selector that returns a commentary's id, and throws when that id is null.
 */
package com.flipboard.composeMigration.presenter

import com.flipboard.data.models.Commentary

internal object TextSelector : (Commentary) -> Any {
    override fun invoke(commentary: Commentary): Any = commentary.id!!
}
