/*
 * Captures the generic type Map<String, *> at runtime. LocalizedStringsLoader uses it to decode
 * strings JSON.
 */
package flipboard.service

import json.TypeToken

class StringMapType : TypeToken<Map<String, *>>()
