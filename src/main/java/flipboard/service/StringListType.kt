package flipboard.service

import json.TypeToken as TypeDescriptor

/**
 * Type token so the JSON reader returns a List of Strings.
 */
class StringListType : TypeDescriptor<List<String>>()
