/*
 * Builds a new MentionsRepository around the given FlapApi on each call.
 */
package app.mentions

import network.FlapApi

object MentionsRepositoryFactory {
    fun create(flapService: FlapApi): MentionsRepository {
        return MentionsRepository(flapService)

    }

}
