package com.flipboard.branch

import com.flipboard.data.models.BranchProperties
import sharing.FlippingPage

object BranchPropertiesApplier {
	@JvmStatic
	fun apply(target: FlippingPage, properties: BranchProperties): FlippingPage =
			addProperties(target, properties)

	/**
	 * Writes into the given page and returns that same instance.
	 */
	private fun addProperties(target: FlippingPage, properties: BranchProperties): FlippingPage {
		target.put("remote_id", properties.remoteId)
		target.put("section_title", properties.sectionTitle)
		target.put("from_user_name", properties.userName)
		target.put("from_user_image", properties.userImageUrl)
		target.put("from_user_id", properties.userFromId)
		target.put("from_user", properties.userFromSectionId)
		// The backslash keeps "$" literal instead of starting a string template, so the key is
		// $desktop_url.
		target.put("\$desktop_url", properties.desktopUrl)
		return target
	}
}
