/*
 * Collects standalone helpers: strict parsers for unsigned decimals, SVG path data, IPv6 addresses
 * and host names; small numeric and range utilities; icon tinting and clickability for Material
 * text fields; key-event dispatch done by hand below API 28; conversion of a TLS session to a
 * Handshake; and an allow-list validator for analytics event parameters. The public helpers sit in
 * the companion and carry @JvmStatic, so Java callers reach them without an instance. Several
 * helpers build on others: toCanonicalHost calls parseIpv6Address, parseSvgPath trims its number
 * buffer with copyOfFloats, and validateEventParams relies on validateParameterSchema,
 * isNumberInRange, isMapValueOneOf and isUuid. The only shared mutable state is the four companion
 * fields at the end, which cache the reflective lookups used by dispatchKeyEventCompat after the
 * first attempt.
 */
package app.core.util

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.SparseArray
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.ImageView
import androidx.core.graphics.drawable.DrawableCompat
import com.google.android.material.internal.CheckableImageButton
import com.google.android.material.textfield.TextInputLayout
import io.nekohasekai.libbox.CommandServer
import java.io.IOException
import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.net.IDN
import java.net.InetAddress
import java.security.cert.Certificate
import java.util.Arrays
import java.util.Collections
import java.util.Locale
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSession
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import okhttp3.CipherSuite
import okhttp3.Handshake
import okhttp3.TlsVersion
import okhttp3.internal.parseHexDigit
import okio.Buffer

/**
 * Subclasses supply only parseResult. Every helper lives in the companion and needs no instance.
 */
abstract class AppHelpers {

    /**
     * Subclasses turn a returned Intent and its integer code into a result object, and null is an
     * allowed return.
     */
    abstract fun parseResult(intent: Intent, code: Int): Any?

    companion object {

        /** Parses a decimal unsigned 32-bit number, or returns null. */
        @JvmStatic
        fun parseUnsignedInt(value: String): UInt? {
            val length = value.length
            // An empty string is rejected before value[0] is read.
            if (length == 0) return null
            // While result stays at or below this first limit, multiplying by 10 cannot overflow.
            // The first time result goes past it, the limit is raised once to UInt.MAX_VALUE / 10
            // and checked again. Going past a limit that has already been raised means there are
            // too many digits, and the call returns null.
            val limitForMaxRadix = 119_304_647u
            var limitBeforeMul = limitForMaxRadix
            var start: Int
            val firstChar = value[0]
            // Both '+' and '-' sort below '0', and so does a space. A single leading '+' followed
            // by more characters is skipped, and any other such first character, including '-' or
            // a leading space, returns null.
            if (firstChar < '0') {
                if (length == 1 || firstChar != '+') return null
                start = 1
            } else {
                start = 0
            }
            var result = 0u
            while (start < length) {
                // Character.digit also accepts non-ASCII Unicode decimal digits, and any non-digit
                // returns null.
                val digit = Character.digit(value[start].code, 10)
                if (digit < 0) return null
                if (result > limitBeforeMul) {
                    if (limitBeforeMul != limitForMaxRadix) return null
                    limitBeforeMul = UInt.MAX_VALUE / 10u
                    if (result > limitBeforeMul) return null
                }
                // Example "4294967296": before the last digit result is 429496729, which passes
                // the raised limit. Times 10 it is 4294967290, and adding 6 wraps to 0, which is
                // below beforeAdding, so the call returns null. "4294967295" yields
                // UInt.MAX_VALUE.
                val beforeAdding = result * 10u
                result = beforeAdding + digit.toUInt()
                // Overflow while adding the digit.
                if (result < beforeAdding) return null
                start++
            }
            return result
        }

        /** Parses a decimal unsigned 64-bit number, or returns null. */
        @JvmStatic
        fun parseUnsignedLong(value: String): ULong? {
            // Uses the same two-stage limit scheme as parseUnsignedInt with 64-bit bounds.
            // "18446744073709551615" yields ULong.MAX_VALUE, while "18446744073709551616" wraps on
            // the last addition and returns null.
            val length = value.length
            if (length == 0) return null
            val limitForMaxRadix = 512_409_557_603_043_100uL
            var limitBeforeMul = limitForMaxRadix
            var start = 0
            val firstChar = value[0]
            if (firstChar < '0') {
                // start is set before the sign check, but the check returns null for anything
                // other than a lone leading '+' followed by more characters.
                start = 1
                if (length == 1 || firstChar != '+') return null
            }
            var result = 0uL
            while (start < length) {
                val digit = Character.digit(value[start].code, 10)
                if (digit < 0) return null
                if (result > limitBeforeMul) {
                    if (limitBeforeMul != limitForMaxRadix) return null
                    limitBeforeMul = ULong.MAX_VALUE / 10uL
                    if (result > limitBeforeMul) return null
                }
                val beforeAdding = result * 10uL
                // digit is 0..9 at this point, so the masking only widens it to ULong.
                result = (digit.toLong() and 0xffffffffL).toULong() + beforeAdding
                // Overflow while adding the digit.
                if (result < beforeAdding) return null
                start++
            }
            return result
        }

        @JvmStatic
        infix fun Int.until(to: Int): IntRange {
            // to - 1 would wrap around when to is Int.MIN_VALUE, so that case returns an empty
            // range instead. Otherwise 3 until 6 is 3..5, and 5 until 5 is the empty range 5..4.
            if (to <= Int.MIN_VALUE) return IntRange.EMPTY
            return this ..to - 1
        }

        @JvmStatic
        fun String?.isUuid(): Boolean {
            // Null and any other shape give false. The pattern needs hex groups of 8-4-4-4-12
            // digits joined by '-', in either case, with no braces or surrounding spaces.
            return this?.matches("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}".toRegex()) == true
        }

        /** Probes the proxy outbound against each target until one answers. */
        @JvmStatic
        @Throws(InterruptedException::class)
        fun checkProxyHealth(server: CommandServer?, cancelled: java.util.function.BooleanSupplier) {
            // Targets are tried in order, and the first one the proxy outbound reaches ends the
            // check without an error.
            val targets = arrayOf(
                "https://www.gstatic.com/generate_204",
                "https://www.cloudflare.com/cdn-cgi/trace",
            )
            // Holds only the most recent failure. Earlier failures are dropped.
            var lastError: Exception? = null
            for (target in targets) {
                // Cancellation is checked before each probe and again after each failed one. A
                // cancelled check therefore ends with InterruptedException instead of trying the
                // next target or reporting failure.
                if (cancelled.getAsBoolean()) {
                    throw InterruptedException()
                }
                try {
                    // 4000 is passed as the call's third argument. A null server throws at the !!,
                    // and that exception is caught below like any failed probe.
                    server!!.probeOutboundURL("proxy", target, 4000)
                    return
                } catch (error: Exception) {
                    lastError = error
                    if (cancelled.getAsBoolean()) {
                        throw InterruptedException()
                    }
                }
            }
            // Reached only when every target failed and no cancellation was seen. The last failure
            // becomes the cause.
            throw IllegalStateException("Proxy health check failed", lastError)
        }

        @JvmStatic
        fun Encoder.requireJsonEncoder() {
            // Returns nothing. It only throws IllegalStateException through error when the encoder
            // is not a JsonEncoder, so it serves as a guard before callers cast.
            this as? JsonEncoder ?: error("This serializer can be used only with Json format." +
                    "Expected Encoder to be JsonEncoder, got ${this::class}")
        }

        /**
         * Applies [iconTintList] and [iconTintMode] to the icon of [button]; a stateful list is
         * resolved against the merged states of [layout] and [button].
         */
        @JvmStatic
        fun applyIconTint(
            layout: TextInputLayout,
            button: CheckableImageButton,
            iconTintList: ColorStateList?,
            iconTintMode: PorterDuff.Mode?,
        ) {
            // With no drawable, nothing is tinted. mutated stays null, and the identity check
            // below does not reset the image.
            val icon = button.getDrawable()
            var mutated: Drawable? = icon
            if (icon != null) {
                // mutate gives the icon its own state, so tinting it does not alter other
                // drawables loaded from the same resource.
                mutated = icon.mutate()
                if (iconTintList != null && iconTintList.isStateful) {
                    // The layout's states come first and the button's are appended. This lets a
                    // tint list keyed on layout states, such as focus or error, also decide the
                    // icon color. The single resolved color then replaces the stateful list.
                    val textInputStates = layout.getDrawableState()
                    val iconStates = button.getDrawableState()
                    val mergedStates = Arrays.copyOf(textInputStates, textInputStates.size + iconStates.size)
                    System.arraycopy(iconStates, 0, mergedStates, textInputStates.size, iconStates.size)
                    val newIconTintColor = iconTintList.getColorForState(mergedStates, iconTintList.defaultColor)
                    DrawableCompat.setTintList(mutated, ColorStateList.valueOf(newIconTintColor))
                } else {
                    // A stateless or null list is handed to DrawableCompat unchanged.
                    DrawableCompat.setTintList(mutated, iconTintList)
                }
                if (iconTintMode != null) {
                    DrawableCompat.setTintMode(mutated, iconTintMode)
                }
            }
            // The drawable is set again only when mutate returned a different object, so an
            // unchanged drawable is not set a second time.
            if (button.getDrawable() !== mutated) {
                button.setImageDrawable(mutated)
            }
        }

        @JvmStatic
        fun Decoder.requireJsonDecoder(): JsonDecoder = this as? JsonDecoder ?: error("This serializer can be used only with Json format." +
                "Expected Decoder to be JsonDecoder, got ${this::class}")

        @JvmStatic
        fun Float.coerceIn(minimumValue: Float, maximumValue: Float): Float {
            // An inverted range throws even when the value would fit, while equal bounds return
            // that bound. 5.5 coerced into 1..3 gives 3, and NaN compares false both ways, so it
            // comes back unchanged.
            if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
            return when {
                this < minimumValue -> minimumValue
                this > maximumValue -> maximumValue
                else -> this
            }
        }

        @JvmStatic
        fun Int.coerceIn(minimumValue: Int, maximumValue: Int): Int {
            // Same rule for Int: -4 coerced into 0..10 gives 0, and 4 coerced into 4..4 gives 4.
            if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
            return when {
                this < minimumValue -> minimumValue
                this > maximumValue -> maximumValue
                else -> this
            }
        }

        @JvmStatic
        fun Long.coerceIn(minimumValue: Long, maximumValue: Long): Long {
            // Same rule for Long, with an inverted range throwing IllegalArgumentException before
            // any comparison.
            if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
            return when {
                this < minimumValue -> minimumValue
                this > maximumValue -> maximumValue
                else -> this
            }
        }

        @JvmStatic
        fun Int.toScaleType(): ImageView.ScaleType = when (this) {
            // Codes 0 to 6 map in the order listed. Any other code, negative or larger, falls back
            // to CENTER, the same result as code 4.
            0 -> ImageView.ScaleType.FIT_XY
            1 -> ImageView.ScaleType.FIT_START
            2 -> ImageView.ScaleType.FIT_CENTER
            3 -> ImageView.ScaleType.FIT_END
            4 -> ImageView.ScaleType.CENTER
            5 -> ImageView.ScaleType.CENTER_CROP
            6 -> ImageView.ScaleType.CENTER_INSIDE
            else -> ImageView.ScaleType.CENTER
        }

        @JvmStatic
        fun FloatArray.copyOfFloats(newSize: Int): FloatArray {
            // A negative size throws. Otherwise the copy holds the first min(size, newSize) values
            // and pads the rest with 0f: [1, 2, 3] resized to 5 gives [1, 2, 3, 0, 0], and resized
            // to 2 gives [1, 2].
            if (newSize < 0) {
                throw IllegalArgumentException()
            }
            val originalSize = this.size
            if (originalSize < 0) {
                throw ArrayIndexOutOfBoundsException()
            }
            val copy = FloatArray(newSize)
            System.arraycopy(this, 0, copy, 0, Math.min(this.size, newSize))
            return copy
        }

        @JvmStatic
        fun checkToIndex(toIndex: Int, size: Int) {
            // Only the upper bound is checked. toIndex equal to size passes, and a negative
            // toIndex is not rejected here.
            if (toIndex > size) {
                throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
            }
        }

        /** Splits SVG path data into one node per command letter with its numbers. */
        @JvmStatic
        fun String.parseSvgPath(): Array<z.f> {
            // Segments collect in source order. An empty string never enters the loop and yields
            // an empty array.
            val arrList = ArrayList<z.f>()
            var prevSplit = 0
            // prevSplit marks the current command letter and nextSplit scans from the character
            // after it. Index 0 is taken as the first letter without a check.
            var nextSplit = 1
            while (nextSplit < this.length) {
                while (nextSplit < this.length) {
                    // Each product is zero or negative exactly when c lies between 'A' and 'Z' or
                    // between 'a' and 'z' inclusive, so the scan stops at the next ASCII letter.
                    val c = this[nextSplit]
                    // A letter starts the next command, except 'e' and 'E', which belong to
                    // numbers such as 1.0E-2.
                    if (((c - 'Z') * (c - 'A') <= 0 || (c - 'z') * (c - 'a') <= 0)
                        && c != 'e' && c != 'E'
                    ) {
                        break
                    }
                    nextSplit++
                }
                // trim drops whitespace before the next letter. For "M1,2 L3 4" the first slice is
                // "M1,2".
                val subStr = this.substring(prevSplit, nextSplit).trim()
                if (!subStr.isEmpty()) {
                    val results: FloatArray = when {
                        // 'z' and 'Z' take no numbers.
                        subStr[0] == 'z' || subStr[0] == 'Z' -> FloatArray(0)
                        else -> try {
                            // Each number takes at least one character, so the slice length bounds
                            // how many numbers can appear. copyOfFloats trims the buffer to count
                            // at the end.
                            val data = FloatArray(subStr.length)
                            var count = 0
                            // Index 0 holds the command letter, so numbers start at index 1.
                            var startPosition = 1
                            var endPosition: Int
                            val totalLength = subStr.length
                            // The startPosition should always be the first character of the
                            // current number, and endPosition is the character after the current
                            // number.
                            while (startPosition < totalLength) {
                                // The flags reset for each number. isExponential lasts only one
                                // character, so only a '-' directly after 'e' or 'E' belongs to
                                // the exponent.
                                var isExponential = false
                                var secondDot = false
                                var foundSeparator = false
                                var endWithNegOrDot = false
                                endPosition = startPosition
                                while (endPosition < subStr.length) {
                                    val isPrevExponential = isExponential
                                    isExponential = false
                                    // A '-' starts a new number unless it is the current number's
                                    // first character or follows an exponent letter. "1-2" gives 1
                                    // and -2, while "1e-2" stays one number.
                                    when (subStr[endPosition]) {
                                        ' ', ',' -> foundSeparator = true
                                        '-' -> if (endPosition != startPosition && !isPrevExponential) {
                                            foundSeparator = true
                                            endWithNegOrDot = true
                                        }
                                        '.' -> if (!secondDot) {
                                            secondDot = true
                                        } else {
                                            foundSeparator = true
                                            endWithNegOrDot = true
                                        }
                                        'e', 'E' -> isExponential = true
                                    }
                                    if (foundSeparator) {
                                        break
                                    }
                                    endPosition++
                                }
                                // Two separators in a row, such as ", ", leave an empty span,
                                // which is skipped instead of parsed.
                                if (startPosition < endPosition) {
                                    data[count++] = subStr.substring(startPosition, endPosition).toFloat()
                                }
                                // A '-' or a second '.' starts the next number, so it is kept.
                                startPosition = if (endWithNegOrDot) {
                                    endPosition
                                } else {
                                    endPosition + 1
                                }
                            }
                            data.copyOfFloats(count)
                        } catch (e: NumberFormatException) {
                            // A malformed number, such as a lone "-", surfaces as a
                            // RuntimeException that quotes the whole slice.
                            throw RuntimeException("error in parsing \"$subStr\"", e)
                        }
                    }
                    // The z.f is constructed from the slice's first character and the parsed
                    // numbers.
                    val segment = z.f(subStr[0], results)
                    arrList.add(segment)
                }
                // These three steps together move prevSplit to the letter that stopped the scan
                // and nextSplit one past it. In "M1,2L3 4" the first scan stops at 'L' at index 4,
                // so prevSplit becomes 4 and nextSplit 5.
                nextSplit--
                prevSplit = ++nextSplit
                nextSplit++
            }
            // A single trailing command letter is added here.
            if (nextSplit - prevSplit == 1 && prevSplit < this.length) {
                val segment = z.f(
                    this[prevSplit],
                    floatArrayOf(),
                )
                arrList.add(segment)
            }
            return arrList.toTypedArray()
        }

        /** Decodes an IPv6 address, with an optional IPv4 suffix, from [pos] until [limit]. */
        @JvmStatic
        fun String.parseIpv6Address(pos: Int, limit: Int): InetAddress? {
            var pos = pos
            // Groups are stored two bytes at a time. b counts the bytes written, compress is the
            // byte index just after a "::", and groupOffset is where the last group's text began,
            // kept so an IPv4 suffix can rewind to it.
            val address = ByteArray(16)
            var b = 0
            var compress = -1
            var groupOffset = -1
            while (true) {
                if (pos >= limit) break
                if (b == address.size) return null // Too many groups.
                // Read a delimiter.
                if (pos + 2 <= limit && this.startsWith("::", pos)) {
                    // Compression "::" delimiter, which is anywhere in the input, including its start.
                    if (compress != -1) return null // Multiple "::" delimiters.
                    // The "::" counts as one zero group, so b advances by 2 and compress points
                    // just past it. The real gap is opened after parsing, when the groups that
                    // follow are moved to the end.
                    pos += 2
                    b += 2
                    compress = b
                    if (pos == limit) break // "::" delimiter at the end of the input.
                } else if (b != 0) {
                    // Group separator ":" delimiter.
                    if (this.startsWith(":", pos)) {
                        pos++
                    } else if (this.startsWith(".", pos)) {
                        // If we see a '.', rewind to the beginning of the previous group and parse as IPv4.
                        // Start index of the last 2 bytes in the address
                        val addressOffset = b - 2
                        var offset = addressOffset
                        var i = groupOffset
                        while (i < limit) {
                            if (offset == address.size) return null // Too many groups.
                            if (offset != addressOffset) {
                                // Every octet after the first needs a '.' before it. The loop runs
                                // to limit, so the IPv4 part must end the input.
                                if (this[i] != '.') return null // Wrong delimiter.
                                i++
                            }
                            // Read 1 or more decimal digits for a value in 0..255.
                            var octet = 0
                            val octetStart = i
                            while (i < limit) {
                                val c = this[i]
                                if (c < '0' || c > '9') break
                                if (octet == 0 && octetStart != i) return null // Unnecessary leading '0'.
                                octet = octet * 10 + (c - '0')
                                if (octet > 255) return null // Value out of range.
                                i++
                            }
                            if (i - octetStart == 0) return null // No digits.
                            address[offset++] = octet.toByte()
                        }
                        // The IPv4 suffix must fill exactly 4 bytes.
                        if (offset != addressOffset + 4) return null
                        // The rewound group had already counted two bytes, so b gains only two
                        // more for the four IPv4 bytes. Parsing then stops.
                        b += 2
                        break
                    } else {
                        return null // Wrong delimiter.
                    }
                }
                // Read a group, one to four hex digits.
                var value = 0
                groupOffset = pos
                while (pos < limit) {
                    val hexDigit = this[pos].parseHexDigit()
                    if (hexDigit == -1) break
                    // Digits are not capped while reading. The length check below rejects more
                    // than four, so any group that is kept fits in 16 bits.
                    value = (value shl 4) + hexDigit
                    pos++
                }
                val groupLength = pos - groupOffset
                if (groupLength == 0 || groupLength > 4) return null // Group is the wrong size.

                // We've successfully read a group. Assign its value to our byte array.
                address[b++] = (value and 0xff00 ushr 8).toByte()
                address[b++] = (value and 0xff).toByte()
            }

            // Example "::1": after parsing, compress is 2 and b is 4. Bytes 2..3 move to 14..15
            // and bytes 2..13 are zeroed, giving ::1. Fewer than eight groups without "::" returns
            // null.
            if (b != address.size) {
                if (compress == -1) return null // Address didn't have compression or enough groups.
                System.arraycopy(
                    address, compress, address, address.size - (b - compress),
                    b - compress
                )
                Arrays.fill(address, compress, compress + (address.size - b), 0.toByte())
            }

            // getByAddress does no lookup for a raw byte array. An IPv4-mapped address comes back
            // as a 4-byte Inet4Address.
            return InetAddress.getByAddress(address)
        }

        @JvmStatic
        fun Array<out z.f>.copyPathSegments(): Array<z.f> =
            Array(this.size) { z.f(this[it]) }

        /**
         * Before API 28, reports whether a view captured the key of [event] earlier; the last
         * dispatched event is remembered in a tag on [view].
         */
        @JvmStatic
        fun consumePendingKeyEvent(view: View, event: KeyEvent): Boolean {
            // On API 28 and later this does nothing and returns false.
            if (Build.VERSION.SDK_INT < 28) {
                // Per-view state lives in a view tag and is created on first use with all three
                // slots null.
                var state = view.getTag(androidx.core.R.id.tag_unhandled_key_event_manager) as H.U_2?
                if (state == null) {
                    state = H.U_2()
                    state.a = null
                    state.b = null
                    state.c = null
                    view.setTag(androidx.core.R.id.tag_unhandled_key_event_manager, state)
                }
                val lastDispatched = state.c
                // An event that matches the one recorded last time returns false, so repeated
                // calls for one event act only once. Because the event is held weakly, the record
                // does not keep it alive.
                if (lastDispatched == null || lastDispatched.get() !== event) {
                    state.c = WeakReference(event)
                    if (state.b == null) {
                        state.b = SparseArray()
                    }
                    val capturedKeys = state.b
                    var capturedView: WeakReference<*>? = null
                    // A key-up removes the capture for its key code, so the capture ends with the
                    // release. Other actions only read it.
                    if (event.action == KeyEvent.ACTION_UP) {
                        val index = capturedKeys.indexOfKey(event.keyCode)
                        if (index >= 0) {
                            capturedView = capturedKeys.valueAt(index) as WeakReference<*>?
                            capturedKeys.removeAt(index)
                        }
                    }
                    if (capturedView == null) {
                        capturedView = capturedKeys.get(event.keyCode) as WeakReference<*>?
                    }
                    if (capturedView != null) {
                        val target = capturedView.get() as View?
                        if (target != null && target.isAttachedToWindow) {
                            val listeners = target.getTag(androidx.core.R.id.tag_unhandled_key_listeners) as ArrayList<*>?
                            if (listeners != null) {
                                val index = listeners.size - 1
                                if (index >= 0) {
                                    throw I0.m_2.f(listeners, index)
                                }
                            }
                        }
                        // Any recorded capture makes the result true, even when the captured view
                        // has since been collected or detached from its window.
                        return true
                    }
                }
            }
            return false
        }

        /**
         * Dispatches [event] through [component]; before API 28 the Activity or Dialog path is
         * done by hand, including the action bar menu key and the dialog's key listener.
         *
         * @return true if the event was handled.
         */
        @JvmStatic
        fun dispatchKeyEventCompat(
            component: androidx.core.view.KeyEventDispatcher.Component?, root: View?,
            callback: Window.Callback?, event: KeyEvent
        ): Boolean {
            // Without a component there is nothing to dispatch to.
            if (component == null) {
                return false
            }
            if (Build.VERSION.SDK_INT >= 28) {
                // From API 28 the component's own superDispatchKeyEvent handles every case, and
                // the cached reflection below is never touched.
                return component.superDispatchKeyEvent(event)
            }
            if (callback is Activity) {
                // onUserInteraction runs before any handler sees the key, even one the menu check
                // then handles.
                callback.onUserInteraction()
                val win = callback.window
                if (win.hasFeature(Window.FEATURE_ACTION_BAR)) {
                    val actionBar = callback.actionBar
                    if (event.keyCode == KeyEvent.KEYCODE_MENU && actionBar != null) {
                        // The reflective lookup runs once per process. menuKeyChecked is set even
                        // when the method is missing, so later calls go straight to the cached
                        // method, which may be null.
                        if (!menuKeyChecked) {
                            try {
                                onMenuKeyEventMethod = actionBar.javaClass.getMethod(
                                    "onMenuKeyEvent",
                                    KeyEvent::class.java
                                )
                            } catch (ignored: NoSuchMethodException) {
                            }
                            menuKeyChecked = true
                        }
                        var handled = false
                        val method = onMenuKeyEventMethod
                        if (method != null) {
                            try {
                                // A handled menu key stops here. A null result, an access failure
                                // or an exception inside the method all fall through as not
                                // handled.
                                val result = method.invoke(actionBar, event)
                                if (result != null) {
                                    handled = result as Boolean
                                }
                            } catch (ignored: IllegalAccessException) {
                            } catch (ignored: InvocationTargetException) {
                            }
                        }
                        if (handled) {
                            return true
                        }
                    }
                }
                // After the menu key, handlers run in order: the window's view hierarchy, then
                // H.V_2.c on the decor view, then KeyEvent.dispatch. The first one that handles
                // the key ends the call.
                if (win.superDispatchKeyEvent(event)) {
                    return true
                }
                val group = win.decorView
                if (H.V_2.c(group, event)) {
                    return true
                }
                // The activity is passed both as the KeyEvent.Callback that receives the key and
                // as the target object for dispatch.
                return event.dispatch(callback, group?.keyDispatcherState, callback)
            }
            if (callback is Dialog) {
                // Uses the same once-only pattern for the dialog's key-listener field.
                // getDeclaredField finds the field whatever its visibility, and making it
                // accessible lets get read it.
                if (!dialogListenerChecked) {
                    try {
                        mOnKeyListenerField = Dialog::class.java.getDeclaredField("mOnKeyListener")
                        mOnKeyListenerField!!.isAccessible = true
                    } catch (ignored: NoSuchFieldException) {
                    }
                    dialogListenerChecked = true
                }
                var listener: DialogInterface.OnKeyListener? = null
                val field = mOnKeyListenerField
                if (field != null) {
                    try {
                        listener = field.get(callback) as DialogInterface.OnKeyListener?
                    } catch (ignored: IllegalAccessException) {
                    }
                }
                // The dialog's own key listener sees the key before the window does. After that,
                // the same window, decor-view and dispatch steps as the activity path follow.
                if (listener != null && listener.onKey(callback, event.keyCode, event)) {
                    return true
                }
                val win = callback.window!!
                if (win.superDispatchKeyEvent(event)) {
                    return true
                }
                val group = win.decorView
                if (H.V_2.c(group, event)) {
                    return true
                }
                return event.dispatch(callback, group?.keyDispatcherState, callback)
            }
            // For any other callback, the root view check runs first when root is given. Only if
            // it declines does the component's superDispatchKeyEvent run.
            return root != null && H.V_2.c(root, event) ||
                    component.superDispatchKeyEvent(event)
        }

        @JvmStatic
        @Throws(IOException::class)
        fun SSLSession.handshake(): Handshake {
            // A missing suite or protocol raises IllegalStateException. The NULL suites and the
            // NONE protocol, which JSSE reports when no handshake was negotiated, raise
            // IOException instead.
            val cipherSuiteString = cipherSuite ?: throw IllegalStateException("cipherSuite == null")
            if (cipherSuiteString == "TLS_NULL_WITH_NULL_NULL" || cipherSuiteString == "SSL_NULL_WITH_NULL_NULL") {
                throw IOException("cipherSuite == $cipherSuiteString")
            }
            val suite = CipherSuite.forJavaName(cipherSuiteString)
            val tlsVersionString = protocol ?: throw IllegalStateException("tlsVersion == null")
            if ("NONE" == tlsVersionString) {
                throw IOException("tlsVersion == NONE")
            }
            val tlsVersion = TlsVersion.forJavaName(tlsVersionString)
            // An unverified peer yields an empty peer list instead of an error, so a Handshake is
            // still built. The local list is empty when the session sent no certificates.
            val peerCertificateList: List<Certificate> = try {
                val certificates = peerCertificates
                when {
                    certificates != null -> listOf(*certificates)
                    else -> emptyList()
                }
            } catch (ignored: SSLPeerUnverifiedException) {
                emptyList()
            }
            val localCertificateList = localCertificates?.let { listOf(*it) } ?: emptyList()
            return Handshake.get(tlsVersion, suite, peerCertificateList, localCertificateList)
        }

        /** True only for an Int or Long within [min]..[max]. */
        @JvmStatic
        fun isNumberInRange(value: Any?, min: Long, max: Long): Boolean =
            if (value is Int || value is Long) {
                (value as Number).toLong() in min..max
            } else {
                false
            }

        @JvmStatic
        fun lerp(start: Float, stop: Float, fraction: Float): Float {
            // A fraction of 0 gives start and 1 gives stop. lerp(10, 20, 0.25) is 7.5 + 5 = 12.5,
            // and fractions outside 0..1 extrapolate past the ends.
            return start * (1 - fraction) + stop * fraction
        }

        /** Returns [typeface] with the configuration's font weight adjustment applied, or null if none applies. */
        @JvmStatic
        fun adjustFontWeight(config: Configuration, typeface: Typeface?): Typeface? {
            // Needs API 31, a defined non-zero adjustment and a typeface. Weight 400 with an
            // adjustment of 300 gives 700, while 900 with 300 is clamped to 1000.
            if (Build.VERSION.SDK_INT >= 31 &&
                config.fontWeightAdjustment != Configuration.FONT_WEIGHT_ADJUSTMENT_UNDEFINED &&
                config.fontWeightAdjustment != 0 &&
                typeface != null
            ) {
                var weight = typeface.weight + config.fontWeightAdjustment
                weight = weight.coerceIn(1, 1000)
                val italic = typeface.isItalic
                return Typeface.create(typeface, weight, italic)
            }
            return null
        }

        @JvmStatic
        fun Map<String, Any?>.isMapValueOneOf(key: String, vararg allowed: String): Boolean {
            // A missing key, a null value or a non-String value all give false. Matching is exact
            // and case-sensitive.
            return (this[key] as? String)?.let { it in allowed } == true
        }

        /** Applies icon tint to the IconView from [layout] only if the provided [iconTintList] is a stateful [ColorStateList]. */
        @JvmStatic
        fun applyIconTintIfStateful(
            layout: TextInputLayout,
            button: CheckableImageButton,
            iconTintList: ColorStateList?,
        ) {
            // Unlike applyIconTint, a stateless or null list leaves the icon untouched, and no
            // tint mode is applied. When tinting does happen, the mutated drawable is always set
            // back on the button.
            val icon = button.getDrawable()
            if (icon != null && iconTintList != null && iconTintList.isStateful) {
                val textInputStates = layout.getDrawableState()
                val iconStates = button.getDrawableState()
                val mergedStates = Arrays.copyOf(textInputStates, textInputStates.size + iconStates.size)
                System.arraycopy(iconStates, 0, mergedStates, textInputStates.size, iconStates.size)
                val newIconTintColor = iconTintList.getColorForState(mergedStates, iconTintList.defaultColor)
                val mutated: Drawable = icon.mutate()
                DrawableCompat.setTintList(mutated, ColorStateList.valueOf(newIconTintColor))
                button.setImageDrawable(mutated)
            }
        }

        /** Validates an analytics event's parameters; returns an unmodifiable copy, or null if they are not allowed. */
        @JvmStatic
        @Suppress("CyclomaticComplexMethod")
        fun validateEventParams(eventName: String, params: Map<String, Any?>?): Map<String, Any>? {
            // A null map is rejected outright. Any unknown event name, missing or extra key, or
            // value outside its allowed set also returns null.
            val parameters = params ?: return null
            // Neutral events are checked in two passes. validateParameterSchema decides which keys
            // may appear, then each value is checked by key name alone, except phase, whose
            // allowed values depend on the event.
            if (eventName in neutralEventNames) {
                parameters.validateParameterSchema(eventName) ?: return null
                for ((key, value) in parameters) {
                    // Every branch rejects a null value, so once this loop passes, all values are
                    // non-null and the !! in the copy below cannot throw.
                    val valid = when (key) {
                        "excluded_count" -> isNumberInRange(value, 0L, maxExcludedApplications)
                        "enabled", "available", "first_open", "smart_enabled" -> value is Boolean
                        "action" -> parameters.isMapValueOneOf(key, "toggle", "configure")
                        "origin" -> parameters.isMapValueOneOf(key, "user", "auto", "profile_changed", "system")
                        "reason" ->
                            parameters.isMapValueOneOf(
                                key,
                                "permission",
                                "network",
                                "timeout",
                                "configuration",
                                "access_denied",
                                "unavailable",
                                "system",
                                "cancelled",
                                "unknown",
                                "expired",
                                "user",
                                "profile_changed",
                            )
                        "source" -> parameters.isMapValueOneOf(key, "invite")
                        "duration_ms" -> isNumberInRange(value, 0L, maxDurationMilliseconds)
                        "to", "from" -> parameters.isMapValueOneOf(key, "home", "onboarding", "settings", "smart", "support", "referral", "privacy", "reward")
                        "day" -> isNumberInRange(value, 0L, maxDaySinceEpoch)
                        "kind" -> parameters.isMapValueOneOf(key, "open", "back")
                        "phase" ->
                            when (eventName) {
                                "vpn_session" -> parameters.isMapValueOneOf(key, "started", "ended", "interrupted")
                                "connection_preparation" -> parameters.isMapValueOneOf(key, "failed", "cancelled")
                                else -> parameters.isMapValueOneOf(key, "starting", "connected", "failed", "cancelled")
                            }
                        "started_at_ms" -> isNumberInRange(value, 0L, maxUnixMilliseconds)
                        "session_id", "attempt_id" -> value is String && value.isUuid()
                        else -> false
                    }
                    // A single bad value rejects the whole event.
                    if (!valid) return null
                }
                // Example: vpn_attempt with phase "failed" and no duration_ms passes the key
                // checks but is rejected here. Phase "starting" needs no duration.
                if (eventName == "vpn_attempt") {
                    val hasDuration = parameters.containsKey("duration_ms")
                    if (!parameters.isMapValueOneOf("phase", "starting") && !hasDuration) return null
                }
                // An ended session must carry all three optional keys, which the schema otherwise
                // allows to be absent.
                if (eventName == "vpn_session" && parameters.isMapValueOneOf("phase", "ended")) {
                    if (!parameters.keys.containsAll(setOf("duration_ms", "reason", "started_at_ms"))) return null
                }
                // The copy is independent of the caller's map and is returned as a read-only view.
                val copy = HashMap<String, Any>(parameters.size)
                for ((key, value) in parameters) {
                    copy[key] = value!!
                }
                return Collections.unmodifiableMap(copy)
            }

            // Other events need an exact key set. schema is the only set allowed and result checks
            // the values, so an extra key and a wrong value both return null.
            val schema: Set<String>
            val result: Boolean
            when (eventName) {
                "screen_view" -> {
                    schema = setOf("screen")
                    result = parameters.isMapValueOneOf("screen", "home", "onboarding", "settings", "smart", "support", "referral", "privacy", "reward")
                }
                "onboarding_step" -> {
                    schema = setOf("step")
                    // Only an Int or Long of 1 or 2 is accepted.
                    result = isNumberInRange(parameters["step"], 1L, 2L)
                }
                "vpn_connection" -> {
                    // reason is optional. When present, the schema grows to include it and its
                    // value must be one of the listed reasons.
                    schema = if (parameters.containsKey("reason")) setOf("phase", "reason") else setOf("phase")
                    result =
                        parameters.isMapValueOneOf("phase", "starting", "connected", "failed", "disconnected", "cancelled") &&
                            (
                                !parameters.containsKey("reason") ||
                                    parameters.isMapValueOneOf(
                                        "reason",
                                        "permission",
                                        "network",
                                        "timeout",
                                        "configuration",
                                        "access_denied",
                                        "unavailable",
                                        "system",
                                        "cancelled",
                                        "unknown",
                                        "expired",
                                        "user",
                                        "profile_changed",
                                    )
                                )
                }
                "smart_mode_saved" -> {
                    schema = setOf("enabled", "excluded_count")
                    // Both keys are required: enabled must be a Boolean, and excluded_count a
                    // whole number from 0 to maxExcludedApplications.
                    result = parameters["enabled"] is Boolean && isNumberInRange(parameters["excluded_count"], 0L, maxExcludedApplications)
                }
                "settings_changed" -> {
                    schema = setOf("setting", "value")
                    // For setting "theme", only system, light or dark are valid values. Any other
                    // setting must be auto_connect with enabled or disabled.
                    result =
                        if (parameters.isMapValueOneOf("setting", "theme")) {
                            parameters.isMapValueOneOf("value", "system", "light", "dark")
                        } else {
                            parameters.isMapValueOneOf("setting", "auto_connect") &&
                                parameters.isMapValueOneOf("value", "enabled", "disabled")
                        }
                }
                "referral_action" -> {
                    schema = setOf("action", "outcome")
                    result =
                        parameters.isMapValueOneOf("action", "share", "copy", "claim") &&
                            parameters.isMapValueOneOf("outcome", "success", "failed")
                }
                "reward_view" -> {
                    // shown may be absent. If present it must be a Boolean, and the schema then
                    // requires it.
                    schema =
                        if (parameters.containsKey("shown")) {
                            setOf("phase", "provider", "shown")
                        } else {
                            setOf("phase", "provider")
                        }
                    result =
                        parameters.isMapValueOneOf("phase", "requested", "started", "completed", "cancelled", "failed") &&
                            parameters.isMapValueOneOf("provider", "demo", "yandex") &&
                            (
                                !parameters.containsKey("shown") ||
                                    parameters["shown"] is Boolean
                                )
                }
                "support_send" -> {
                    schema = setOf("outcome")
                    result = parameters.isMapValueOneOf("outcome", "success", "failed")
                }
                "reward_claim" -> {
                    schema = setOf("phase", "provider")
                    result =
                        parameters.isMapValueOneOf("phase", "started", "pending", "confirmed", "failed") &&
                            parameters.isMapValueOneOf("provider", "demo", "yandex")
                }
                "service_sync" -> {
                    schema = setOf("state")
                    result = parameters.isMapValueOneOf("state", "connected", "unavailable")
                }
                "onboarding_complete" -> {
                    schema = setOf("result")
                    result = parameters.isMapValueOneOf("result", "completed", "skipped")
                }
                else -> return null
            }
            // result has already rejected a null for every schema key, so once the key sets match,
            // the !! below cannot throw.
            if (parameters.keys == schema && result) {
                val copy = HashMap<String, Any>(parameters.size)
                for ((key, value) in parameters) {
                    copy[key] = value!!
                }
                return Collections.unmodifiableMap(copy)
            }
            return null
        }

        /** Returns the required keys if the map has all of them and no key beyond the optional ones, else null. */
        private fun Map<String, Any?>.validateParameterSchema(eventName: String): Set<String>? {
            // Unknown names return null. vpn_attempt and vpn_session are the only events with
            // optional keys.
            val required =
                when (eventName) {
                    "app_open" -> setOf("first_open")
                    "first_connection" -> setOf("duration_ms")
                    "vpn_attempt" -> setOf("phase", "attempt_id", "origin", "smart_enabled")
                    "vpn_session" -> setOf("phase", "session_id", "origin", "smart_enabled")
                    "vpn_active_day" -> setOf("day")
                    "smart_mode_changed" -> setOf("action", "enabled", "excluded_count")
                    "smart_mode_state" -> setOf("enabled", "excluded_count", "available")
                    "referral_link_opened" -> setOf("source")
                    "navigation" -> setOf("from", "to", "kind")
                    "connection_preparation" -> setOf("phase", "reason")
                    else -> return null
                }
            val optional =
                when (eventName) {
                    "vpn_attempt" -> setOf("duration_ms", "reason")
                    "vpn_session" -> setOf("duration_ms", "reason", "started_at_ms")
                    else -> emptySet()
                }
            val allowed = HashSet(required).apply { addAll(optional) }
            // Example: vpn_session with phase, session_id, origin, smart_enabled and duration_ms
            // passes. Adding day or dropping origin returns null. The caller only tests the result
            // for null.
            if (!keys.containsAll(required) || !allowed.containsAll(keys)) return null
            return required
        }

        // These are inclusive upper bounds passed to isNumberInRange for excluded_count,
        // duration_ms, day and started_at_ms. Each lower bound is 0.
        private const val maxExcludedApplications = 10_000L
        private const val maxDurationMilliseconds = 315_360_000_000L
        private const val maxDaySinceEpoch = 47_482L
        private const val maxUnixMilliseconds = 4_102_444_800_000L

        // Names here take the schema-plus-per-key path. Each also has a required-key set in
        // validateParameterSchema, and every other name takes the exact-schema branch or is
        // rejected.
        private val neutralEventNames =
            setOf(
                "app_open",
                "first_connection",
                "vpn_attempt",
                "vpn_session",
                "vpn_active_day",
                "smart_mode_changed",
                "smart_mode_state",
                "referral_link_opened",
                "navigation",
                "connection_preparation",
            )

        /** Makes the icon focusable and clickable only while it has click or long-click listeners. */
        @JvmStatic
        fun setIconClickable(button: CheckableImageButton, onLongClickListener: View.OnLongClickListener?) {
            // Focusability and accessibility follow either listener. Clickable and pressable
            // follow only the button's own click listeners, and long-clickable only the passed
            // listener, which is not installed here.
            val hasOnClickListeners = button.hasOnClickListeners()
            val hasOnLongClickListener = onLongClickListener != null
            val iconClickable = hasOnClickListeners || hasOnLongClickListener
            button.setFocusable(iconClickable)
            button.setClickable(hasOnClickListeners)
            button.setPressable(hasOnClickListeners)
            button.setLongClickable(hasOnLongClickListener)
            button.setImportantForAccessibility(
                if (iconClickable) View.IMPORTANT_FOR_ACCESSIBILITY_YES else View.IMPORTANT_FOR_ACCESSIBILITY_NO
            )
        }

        /**
         * Runs [block] in place; returns COROUTINE_SUSPENDED if it suspended or the coroutine still
         * waits for children, else the final state, rethrowing a failure.
         */
        @JvmStatic
        fun startUndispatchedOrReturn(
            coroutine: kotlinx.coroutines.internal.r_2,
            receiver: kotlinx.coroutines.internal.r_2,
            block: (Any?, Any?) -> Any?,
        ): Any? {
            val result: Any? = try {
                // block receives receiver first and coroutine second.
                block(receiver, coroutine)
            } catch (e: Throwable) {
                // A throw from block is wrapped with kotlinx.coroutines.u_2 instead of propagating
                // at once, so it passes through the same state handling below before being
                // rethrown.
                kotlinx.coroutines.u_2(e, false)
            }
            if (result === COROUTINE_SUSPENDED) {
                return COROUTINE_SUSPENDED
            }
            // The value goes to coroutine.E. The E_2.e_2 marker also makes this return
            // COROUTINE_SUSPENDED, a u_2 state has its a thrown, and anything else passes through
            // E_2.t before being returned.
            val state = coroutine.E(result)
            if (state === kotlinx.coroutines.E_2.e_2) {
                return COROUTINE_SUSPENDED
            }
            if (state is kotlinx.coroutines.u_2) {
                throw state.a
            }
            return kotlinx.coroutines.E_2.t(state)
        }

        @JvmStatic
        infix fun IntRange.step(step: Int): IntProgression {
            // Zero or negative steps throw, and the range's own sign decides the direction.
            // (1..10) step 3 gives 1, 4, 7, 10.
            if (step <= 0) {
                throw IllegalArgumentException("Step must be positive, was: $step.")
            }
            return IntProgression.fromClosedRange(first, last, if (this.step > 0) step else -step)
        }

        /** Returns the canonical form of a host name or IP address, or null if it is invalid. */
        @JvmStatic
        fun String.toCanonicalHost(): String? {
            // A colon marks IPv6 input, with or without square brackets. Any other input is
            // treated as a domain name.
            if (contains(":")) {
                val inetAddress = (
                    if (startsWith("[") && endsWith("]")) {
                        parseIpv6Address(1, length - 1)
                    } else {
                        parseIpv6Address(0, length)
                    }
                    ) ?: return null
                val address = inetAddress.address
                // Sixteen bytes means a true IPv6 result. A 4-byte result comes from an
                // IPv4-mapped input and is returned in dotted form below.
                if (address.size == 16) {
                    // Find the longest run of zero groups (at least two) to shorten with "::".
                    var longestRunOffset = -1
                    var longestRunLength = 0
                    var i = 0
                    while (i < address.size) {
                        val runStart = i
                        // i is even and below 16 when read here, so i + 1 stays in bounds.
                        while (i < 16 && address[i].toInt() == 0 && address[i + 1].toInt() == 0) {
                            i += 2
                        }
                        val runLength = i - runStart
                        // Runs shorter than two groups are never compressed. On a tie the first
                        // run wins, because the comparison is strict.
                        if (runLength > longestRunLength && runLength >= 4) {
                            longestRunOffset = runStart
                            longestRunLength = runLength
                        }
                        i += 2
                    }
                    // Example: 2001:db8:0:0:0:0:0:1 has a zero run at bytes 4..13. Writing 2001
                    // and db8, then one ':' for the run and another before the final group, gives
                    // 2001:db8::1.
                    val result = Buffer()
                    i = 0
                    while (i < address.size) {
                        if (i == longestRunOffset) {
                            result.writeByte(':'.code)
                            i += longestRunLength
                            // A run that reaches the end needs a second ':' because no group
                            // follows to write one, as in fe80::. A run at the start is closed by
                            // the ':' written before the next group, giving ::1.
                            if (i == 16) {
                                result.writeByte(':'.code)
                            }
                            continue
                        }
                        if (i > 0) {
                            result.writeByte(':'.code)
                        }
                        val group = (address[i].toInt() and 0xff shl 8) or (address[i + 1].toInt() and 0xff)
                        // Each group is printed in hex without leading zeros, so 0x0db8 becomes
                        // db8.
                        result.writeHexadecimalUnsignedLong(group.toLong())
                        i += 2
                    }
                    return result.readUtf8()
                }
                if (address.size != 4) {
                    throw AssertionError("Invalid IPv6 address: '$this'")
                }
                return inetAddress.hostAddress
            } else {
                try {
                    // IDN.toASCII converts international labels to their ASCII form and throws
                    // IllegalArgumentException for invalid ones, which leads to null.
                    // "Example.COM" becomes "example.com".
                    val result = IDN.toASCII(this).lowercase(Locale.US)
                    if (result.isNotEmpty()) {
                        for (c in result) {
                            // Control characters, DEL, anything above ASCII, spaces and the listed
                            // delimiter characters make the host invalid.
                            if (c <= '\u001f' || c >= '\u007f' || " #%/:?@[\\]".indexOf(c) != -1) {
                                return null
                            }
                        }
                        // An empty conversion result falls through to null.
                        return result
                    }
                } catch (ignored: IllegalArgumentException) {
                }
            }
            return null
        }

        // Set after the first attempt to find the action bar's onMenuKeyEvent, whether or not it
        // was found. onMenuKeyEventMethod then holds the method or stays null.
        @JvmField
        var menuKeyChecked = false

        @JvmField
        var onMenuKeyEventMethod: Method? = null

        // This pair does the same for the dialog's mOnKeyListener field, checked once and then
        // reused by dispatchKeyEventCompat.
        @JvmField
        var dialogListenerChecked = false

        @JvmField
        var mOnKeyListenerField: Field? = null
    }
}
