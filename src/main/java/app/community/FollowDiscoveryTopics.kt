/*
 * Declares a shared logger tagged "follow_discovery_topic".
 */
package app.community

import flipboard.util.FlipLogger

val followDiscoveryTopicLogger = FlipLogger.create("follow_discovery_topic")
