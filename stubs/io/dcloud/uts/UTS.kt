// Stand-in for the script host runtime (io.dcloud.uts): its value types, its callback and the
// number helpers that the modules import.
package io.dcloud.uts

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.math.BigDecimal
import java.math.RoundingMode

@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD, AnnotationTarget.PROPERTY_GETTER)
annotation class JsonNotNull

open class UTSObject

open class UTSJSONObject {
    private val values = LinkedHashMap<String, Any?>()
    operator fun set(key: String, value: Any?) { values[key] = value }
    operator fun get(key: String): Any? = values[key]
}

class UTSArray<E> : ArrayList<E>()

fun <E> _uA(vararg elements: E): UTSArray<E> {
    val array = UTSArray<E>()
    array.addAll(elements)
    return array
}

/** A script function handed to native code; invoke passes the values back to the host. */
open class UTSCallback(private val hostFunction: (args: List<Any?>) -> Unit) {
    var fnJS: Any? = null
    operator fun invoke(vararg args: Any?) = hostFunction(args.toList())
}

object console {
    fun log(vararg args: Any?) { Log.i("console", args.joinToString(" ")) }
    fun error(vararg args: Any?) { Log.e("console", args.joinToString(" ")) }
}

object UTSNumber {
    fun from(value: Number): Number = value
}

fun numberEquals(a: Number?, b: Number?): Boolean =
    a != null && b != null && a.toDouble() == b.toDouble()

fun parseFloat(text: String): Number = text.trim().toDoubleOrNull() ?: Double.NaN

fun String.split(separator: String): UTSArray<String> {
    val array = UTSArray<String>()
    array.addAll(this.split(separator, ignoreCase = false, limit = 0))
    return array
}

fun setTimeout(callback: () -> Unit, delay: Number): Number {
    Handler(Looper.getMainLooper()).postDelayed(callback, delay.toLong())
    // This stub always returns 0 and keeps no handle, while the host runtime's setTimeout returns
    // an id for each timer.
    return 0
}

operator fun Number.compareTo(other: Number): Int = this.toDouble().compareTo(other.toDouble())

operator fun Number.plus(other: Number): Number = this.toDouble() + other.toDouble()

operator fun Number.minus(other: Number): Number = this.toDouble() - other.toDouble()

fun Number.toString(radix: Int): String {
    val value = this.toDouble()
    return if (value % 1.0 == 0.0) java.lang.Long.toString(value.toLong(), radix) else value.toString()
}

fun Number.toFixed(digits: Int): String =
    BigDecimal(this.toDouble()).setScale(digits, RoundingMode.HALF_UP).toPlainString()
