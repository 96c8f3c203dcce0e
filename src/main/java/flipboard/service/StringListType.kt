/*
 * Captures the generic type List<String> at runtime, so a JSON reader can decode into that type
 * despite erasure.
 */
package flipboard.service

import json.TypeToken

class StringListType : TypeToken<List<String>>()
