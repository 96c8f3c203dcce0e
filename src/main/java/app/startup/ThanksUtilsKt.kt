/*
 * Thanks sections are recognized by identifiers starting with "thanks" or "auth/thanks".
 */
package app.startup

import flipboard.service.Section

fun Section.isThanksSection(): Boolean = sectionIdentifier.isThanksPath()

fun String.isThanksPath(): Boolean =
        this.startsWith("thanks") ||
                this.startsWith("auth/thanks")
