package app.util

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** A Long stored in these preferences under the property's name, [default] until first set. */
fun SharedPreferences.longPref(default: Long = 0L): ReadWriteProperty<Any?, Long> = object : ReadWriteProperty<Any?, Long> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Long = getLong(property.name, default)

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Long) {
        edit().putLong(property.name, value).apply()
    }
}
