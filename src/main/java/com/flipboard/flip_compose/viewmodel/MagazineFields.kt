package com.flipboard.flip_compose.viewmodel

import com.flipboard.data.models.Magazine

/*
 * The magazine picker reads a magazine's fields through getters; these map them onto Magazine.
 */

internal fun Magazine.getId(): String = id

internal fun Magazine.getTitle(): String = title

internal fun Magazine.getCreated(): Long = dateCreated

/**
 * Magazine carries no separate update time, so its creation time is the latest change known of
 * it.
 */
internal fun Magazine.getLastUpdated(): Long = dateCreated

/**
 * Flipping into a public magazine needs a verified email address; private ones don't.
 */
internal val Magazine.requiresVerifiedEmail: Boolean
    get() = visibility == "public"
