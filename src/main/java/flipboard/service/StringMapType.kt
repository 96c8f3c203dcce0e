package flipboard.service

import json.TypeDescriptor

/**
 * Type token that lets the JSON reader return a Map keyed by String.
 */
class StringMapType : TypeDescriptor<Map<String, *>>()
