package flipboard.service

import json.TypeDescriptor

/**
 * Type token so the JSON reader returns a List of Strings.
 */
class StringListType : TypeDescriptor<List<String>>()
