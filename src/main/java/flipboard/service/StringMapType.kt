package flipboard.service

import json.TypeToken as TypeDescriptor

/**
 * Type token that lets the JSON reader return a Map keyed by String.
 */
class StringMapType : TypeDescriptor<Map<String, *>>()
