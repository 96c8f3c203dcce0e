/*
 * Maps link properties stored under snake_case and symbol-prefixed keys to user and section
 * fields, and also implements java.io.Serializable.
 */
package com.flipboard.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When from_user_id is absent, userFromId is built by removing "flipboard/user%2F" from
 * userFromSectionId, so "flipboard/user%2F42" becomes "42"; the backslash keeps the dollar sign in
 * "$desktop_url" literal.
 */
@Serializable
data class BranchProperties(
        @SerialName("remote_id")
        val remoteId: String,
        @SerialName("from_user")
        val userFromSectionId: String,
        @SerialName("from_user_id")
        val userFromId: String = userFromSectionId.replace("flipboard/user%2F", ""),
        @SerialName("from_user_name")
        val userName: String,
        @SerialName("section_title")
        val sectionTitle: String,
        @SerialName("from_user_image")
        val userImageUrl: String? = null,
        @SerialName("~referring_link")
        val referringLink: String,
        @SerialName("\$desktop_url")
        val desktopUrl: String? = null,
) : java.io.Serializable
