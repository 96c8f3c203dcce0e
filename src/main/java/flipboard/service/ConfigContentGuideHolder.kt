/*
 * Wraps a single ConfigContentGuide in a holder with a read-only property.
 */
package flipboard.service

import flipboard.model.ConfigContentGuide

class ConfigContentGuideHolder(val configContentGuide: ConfigContentGuide)
