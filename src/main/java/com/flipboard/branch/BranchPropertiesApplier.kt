/*
 * Copies the seven BranchProperties fields onto a Branch LinkProperties as control parameters
 * under fixed keys, and returns the same object so calls can be chained; apply is exposed as
 * static for Java callers.
 */
package com.flipboard.branch

import com.flipboard.data.models.BranchProperties
import io.branch.referral.util.LinkProperties

object BranchPropertiesApplier {
	@JvmStatic
	fun apply(target: LinkProperties, properties: BranchProperties): LinkProperties =
			addProperties(target, properties)

	private fun addProperties(target: LinkProperties, properties: BranchProperties): LinkProperties {
		target.addControlParameter("remote_id", properties.remoteId)
		target.addControlParameter("section_title", properties.sectionTitle)
		target.addControlParameter("from_user_name", properties.userName)
		target.addControlParameter("from_user_image", properties.userImageUrl)
		target.addControlParameter("from_user_id", properties.userFromId)
		target.addControlParameter("from_user", properties.userFromSectionId)
		// The backslash stops Kotlin from reading $desktop_url as a string template, so the key
		// keeps its literal dollar sign.
		target.addControlParameter("\$desktop_url", properties.desktopUrl)
		return target
	}
}
