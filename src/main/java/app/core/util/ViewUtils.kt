/*
 * Gathers helpers for views, input editors, coroutine start-up, logging, libbox set-up, date-text
 * parsing and a server-sent event reader, next to an abstract base whose open methods subclasses
 * override. The instance view methods share companion flags: alphaSupported moves both alpha
 * methods to the plain alpha property once transition alpha is missing, and viewFlagsField holds a
 * reflected field that is looked up only on first use. parseDateToMillis uses dateCharacterOffset
 * to split its input into tokens. readEventStream builds events line by line and passes complete
 * snapshot or ready events of the current generation to the status store while holding that
 * store's lock.
 */
@file:OptIn(InternalCoroutinesApi::class)

package app.core.util

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.text.SpannableStringBuilder
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import app.gms.api.ApiClient
import app.gms.api.ConnectionCallbacks
import app.gms.api.ConnectionFailedListener
import app.gms.api.internal.ConnectionListener
import app.gms.common.ClientSettings
import app.net.DatePatterns
import okhttp3.internal.UTC
import go.Seq
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.SetupOptions
import java.io.BufferedReader
import java.io.IOException
import java.lang.reflect.Field
import java.net.URISyntaxException
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.AbstractCoroutine
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.resumeCancellableWith
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import org.json.JSONException
import org.json.JSONObject

abstract class ViewUtils {
    open fun buildClient(context: Context?, looper: Looper?, settings: ClientSettings?, callbacks: Any?, connected: ConnectionListener?, failed: ConnectionListener?): ApiClient {
        // The default throws, so any subclass reached through createClient must override this.
        throw UnsupportedOperationException("buildClient must be implemented");
    }

    open fun createClient(context: Context?, looper: Looper?, settings: ClientSettings?, callbacks: Any?, connected: ConnectionCallbacks?, failed: ConnectionFailedListener?): ApiClient {
        // Forwards to buildClient after casting both listeners to ConnectionListener; a listener
        // of another type raises ClassCastException here.
        return buildClient(context, looper, settings, callbacks, connected as ConnectionListener?, failed as ConnectionListener?);
    }

    fun setVisibilityFlag(view: View?, visibility: Int) {
        // The reflective lookup runs at most once per process: viewFlagsFetched is set even when
        // the field is missing, so a failed lookup is not retried and later calls change nothing.
        if (!viewFlagsFetched) {
            try {
                viewFlagsField = View::class.java.getDeclaredField("mViewFlags")
                viewFlagsField!!.setAccessible(true);
            } catch (e: NoSuchFieldException) {
                Log.i("ViewUtilsApi19", "fetchViewFlagsField: ");
            }
            viewFlagsFetched = true;
        }
        val field = viewFlagsField
        if (field != null) {
            try {
                val viewFlags = field.getInt(view)
                // Clears the bits covered by View_VISIBILITY_MASK and ORs in the new value; e.g.
                // flags 5 with visibility 8 gives 8 or (5 and not 12) = 8 or 1 = 9. Bits of
                // visibility outside the mask are written as given.
                viewFlagsField!!.setInt(view, visibility or (viewFlags and View_VISIBILITY_MASK.inv()))
            } catch (e: IllegalAccessException) {
                // The flags stay unchanged.
            }
        }
    }

    open fun setViewAlpha(view: View, alpha: Float) {
        // Once setTransitionAlpha throws NoSuchMethodError, the shared flag is cleared, and both
        // this method and getViewAlpha go straight to the plain alpha property for every view
        // after that.
        if (alphaSupported) {
            try {
                view.setTransitionAlpha(alpha);
                return;
            } catch (e: NoSuchMethodError) {
                alphaSupported = false;
            }
        }
        view.setAlpha(alpha);
    }

    open fun getViewAlpha(view: View): Float {
        if (alphaSupported) {
            try {
                return view.getTransitionAlpha();
            } catch (e: NoSuchMethodError) {
                alphaSupported = false;
            }
        }
        return view.getAlpha();
    }

    /**
     * The base versions do nothing: filter returns the list unchanged, getChildView gives null and
     * isAvailable gives false until a subclass overrides them.
     */
    open fun filter(name: String, items: List<*>): List<*> = items

    open fun getChildView(index: Int): View? = null

    open fun setChildVisibility(visibility: Int) {}

    open fun setTypefaceStyle(typeface: Typeface, flag: Boolean) {}

    open fun isAvailable(): Boolean = false

    companion object {
        /**
         * Mask of the flag bits that setVisibilityFlag replaces.
         */
        private val View_VISIBILITY_MASK: Int = 12;

        /**
         * Set by setupLibbox after the first setup so that later calls return early.
         */
        @JvmField
        var libboxReady: Boolean = false;

        @JvmField
        var alphaSupported: Boolean = true;

        /**
         * Cached reflected field; it stays null if the lookup failed.
         */
        @JvmField
        var viewFlagsField: Field? = null;

        @JvmField
        var viewFlagsFetched: Boolean = false;

        @JvmStatic
        fun <T> startCoroutineCancellable(block: suspend AbstractCoroutine<T>.() -> T, receiver: AbstractCoroutine<T>, completion: AbstractCoroutine<T>) {
            try {
                // Creates the coroutine with receiver as its receiver and completion as its result
                // target, routes it through the context's interceptor, then starts it by resuming
                // with Unit.
                val continuation = interceptContinuation(createUninterceptedCoroutine(block, receiver, completion));
                continuation.resumeCancellableWith(Result.success(Unit));
            } catch (e: Throwable) {
                // If creating or starting throws, completion is failed with the same exception
                // before it is rethrown, so both the caller and the coroutine's completion see the
                // error.
                completion.resumeWith(Result.failure(e));
                throw e;
            }
        }

        @JvmStatic
        fun <R : Continuation<*>, T> createUninterceptedCoroutine(block: suspend R.() -> T, receiver: R, completion: Continuation<T>): Continuation<Unit> {
            return block.createCoroutineUnintercepted(receiver, completion);
        }

        @JvmStatic
        fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T> {
            return continuation.intercepted();
        }

        @JvmStatic
        @Throws(IOException::class)
        fun <T> appendElement(builder: StringBuilder, element: T, transform: ((T) -> CharSequence)?) {
            // A transform takes priority over every type check. Otherwise CharSequence and null
            // are appended directly, with null written as the text "null", a Char is appended as
            // one character, and anything else goes through toString.
            if (transform != null) {
                builder.append(transform(element));
                return;
            }
            if (element == null || element is CharSequence) {
                builder.append(element as CharSequence?);
                return;
            }
            if (element is Char) {
                builder.append(element);
                return;
            }
            builder.append(element.toString());
        }

        @JvmStatic
        fun checkRequirement(message: String, value: Boolean) {
            if (!value) {
                throw IllegalArgumentException(message)
            }
        }

        /** @throws IllegalArgumentException if the given [value] is negative.
         */
        @JvmStatic
        fun checkNonNegative(value: Int) {
            if (value < 0) {
                throw IllegalArgumentException();
            }
        }

        @JvmStatic
        fun requireNotNull(value: Any?, message: String) {
            if (value == null) {
                // Unlike the two checks above, this throws NullPointerException rather than
                // IllegalArgumentException.
                throw NullPointerException(message);
            }
        }

        @JvmStatic
        fun logDebug(logTag: String, format: String, argument: Any?) {
            // Both log helpers prefix the tag with "TRuntime." and skip formatting entirely unless
            // that tag is loggable at the level in question.
            val tag = ("TRuntime.$logTag");
            if (Log.isLoggable(tag, Log.DEBUG)) {
                Log.d(tag, String.format(format, argument));
            }
        }

        @JvmStatic
        fun logError(logTag: String, message: String?, error: Exception?) {
            val tag = ("TRuntime.$logTag");
            if (Log.isLoggable(tag, Log.ERROR)) {
                Log.e(tag, message, error);
            }
        }

        @JvmStatic
        fun getMessagingPrefs(context: Context): SharedPreferences {
            val applicationContext = context.getApplicationContext()
            // Falls back to the given context when it has no application context; mode 0 opens the
            // preferences privately.
            return (applicationContext ?: context).getSharedPreferences("com.google.firebase.messaging", 0)
        }

        /** Configures libbox paths and version metadata once per process. */
        @JvmStatic
        @Synchronized
        fun setupLibbox(context: Context) {
            // The early return limits Libbox.setup to one call, and @Synchronized makes a
            // concurrent first call wait rather than run setup a second time.
            if (libboxReady) return;
            Seq.setContext(context.getApplicationContext());
            val options = SetupOptions();
            // The base and working paths both point at the app's files directory, while temporary
            // files go to the cache directory.
            options.setBasePath(context.filesDir.absolutePath);
            options.setWorkingPath(context.filesDir.absolutePath);
            options.setTempPath(context.cacheDir.absolutePath);
            options.setFixAndroidStack(true);
            options.setLogMaxLines(100L);
            options.setAppVersion("0.18.2");
            options.setAppMarketingVersion("Klyk VPN");
            options.setCrashReportSource("klyk");
            Libbox.setup(options);
            libboxReady = true;
        }

        @JvmStatic
        fun isSet(text: EditText): Boolean {
            // Any nonzero input type counts as set.
            return text.inputType != 0;
        }

        @JvmStatic
        fun setSurroundingText(outAttrs: EditorInfo, content: CharSequence?, start: Int, end: Int) {
            // Creates extras on demand so that the puts below never hit a null bundle.
            if (outAttrs.extras == null) {
                outAttrs.extras = Bundle();
            }

            // Copies content into a SpannableStringBuilder, so the stored text keeps its spans but
            // does not follow later edits to the source; null content is stored as null.
            val spanned: SpannableStringBuilder? = if (content != null) SpannableStringBuilder(content) else null;

            outAttrs.extras.putCharSequence("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SURROUNDING_TEXT", spanned);
            // start and end are stored as given, with no check against the content length.
            outAttrs.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_HEAD", start);
            outAttrs.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_END", end);
        }

        /**
         * Returns the first index in [startIndex, endExclusive) of a date character, or with
         * [invert] the first index of a delimiter; [endExclusive] if there is none.
         */
        @JvmStatic
        fun dateCharacterOffset(string: String, startIndex: Int, endExclusive: Int, invert: Boolean): Int {
            for (index in startIndex until endExclusive) {
                val c = string[index];
                // Control characters other than tab, characters from DEL upward, ASCII letters,
                // digits and ':' count as date characters, and everything else is a delimiter.
                // E.g. in "Wed, 09 Jun", a search from 0 for a date character returns 0, and a
                // search from 1 for a delimiter returns 3, the comma.
                val dateCharacter = (c < ' ' && c != '\t') || c >= '\u007f' || c in '0'..'9'
                        || c in 'a'..'z' || c in 'A'..'Z' || c == ':';
                // Comparing with !invert finds a date character when invert is false and a
                // delimiter when it is true.
                if (dateCharacter == !invert) {
                    return index;
                }
            }
            return endExclusive;
        }

        @JvmStatic
        fun parseDateToMillis(length: Int, date: String): Long {
            var year: Int = -1;
            var hour: Int = -1;
            var dayOfMonth: Int = -1;
            var month: Int = -1;
            var minute: Int = -1;
            var second: Int = -1;

            // Skips leading delimiters so that the first token starts on a date character.
            var tokenStartIndex = dateCharacterOffset(date, 0, length, false);
            val matcher = DatePatterns.TIME_PATTERN.matcher(date);

            while (tokenStartIndex < length) {
                // Extract one delimiter-separated token [tokenStartIndex, tokenEndIndex).
                val tokenEndIndex: Int = dateCharacterOffset(date, tokenStartIndex + 1, length, true);

                matcher.region(tokenStartIndex, tokenEndIndex);
                // A token is tried against time, then day, then month, then year, skipping any
                // field already found. Each field therefore takes the first token that matches it,
                // and a token that matches nothing is ignored.
                if (hour == -1 && matcher.usePattern(DatePatterns.TIME_PATTERN).matches()) {
                    hour = matcher.group(1).toInt()
                    minute = matcher.group(2).toInt()
                    second = matcher.group(3).toInt()
                } else if (dayOfMonth == -1 && matcher.usePattern(DatePatterns.DAY_OF_MONTH_PATTERN).matches()) {
                    dayOfMonth = matcher.group(1).toInt()
                } else if (month == -1 && matcher.usePattern(DatePatterns.MONTH_PATTERN).matches()) {
                    // Lowercased with Locale.US so that the result does not change with the device
                    // locale.
                    val monthString = matcher.group(1).lowercase(Locale.US);
                    // Each month takes four characters in the pattern's source.
                    month = DatePatterns.MONTH_PATTERN.pattern().indexOf(monthString) / 4;
                } else if (year == -1 && matcher.usePattern(DatePatterns.YEAR_PATTERN).matches()) {
                    year = matcher.group(1).toInt()
                }
                // tokenEndIndex is a delimiter or the end of the input, so the search for the next
                // token starts one character past it and skips the whole run of delimiters.
                tokenStartIndex = dateCharacterOffset(date, tokenEndIndex + 1, length, false);
            }

            // Two-digit years.
            if (year in 70..99) {
                year += 1900;
            }
            // After these shifts 85 becomes 1985 and 23 becomes 2023. The first branch leaves
            // values of 1970 or more, so this branch never catches an already shifted year, and -1
            // (no year found) stays -1 and fails below.
            if (year in 0..69) {
                year += 2000;
            }

            // Each require throws IllegalArgumentException, so a field that was never found (still
            // -1) or a value out of range rejects the whole string.
            require(year >= 1601);
            require(month != -1);
            require(dayOfMonth in 1..31);
            require(hour in 0..23);
            require(minute in 0..59);
            require(second in 0..59);

            val calendar = GregorianCalendar(UTC);
            // Non-lenient, so an impossible date such as day 31 in a 30-day month throws when the
            // time is computed instead of rolling into the next month.
            calendar.isLenient = false;
            calendar.set(Calendar.YEAR, year);
            // Calendar months count from 0, so one is subtracted from month.
            calendar.set(Calendar.MONTH, month - 1);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, second);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.timeInMillis;
        }

        @JvmStatic
        fun putBoolean(builder: JsonObjectBuilder, key: String, value: Boolean?) {
            // A null value is stored as the JSON null primitive, and putNumber does the same.
            builder.put(key, JsonPrimitive(value));
        }

        @JvmStatic
        fun putNumber(builder: JsonObjectBuilder, key: String, value: Number?) {
            builder.put(key, JsonPrimitive(value));
        }

        @JvmStatic
        @Throws(IOException::class, URISyntaxException::class, JSONException::class)
        fun readEventStream(reader: BufferedReader, state: SyncState) {
            val textBuilder = StringBuilder();
            val dataBuilder = StringBuilder();
            // An event with no "event" line is named "message", and the name goes back to that
            // default after each blank line.
            var pendingEventName = "message";
            var previousWasNewline = false;
            while (true) {
                val charCode: Int = reader.read();
                if (charCode == -1) return;  // EOF ends the stream
                // An LF right after a CR completes a CRLF pair whose line already ended at the CR.
                if (previousWasNewline && charCode == '\n'.code) {
                    previousWasNewline = false;
                    continue;
                }
                // Remembers a CR so that a following LF is dropped; a lone CR or a lone LF each
                // ends a line by itself.
                previousWasNewline = (charCode == '\r'.code);
                val char: Char = charCode.toChar();
                val isLineTerminator = (char == '\r' || char == '\n');
                if (isLineTerminator) {
                    val line: String = textBuilder.toString();
                    textBuilder.setLength(0);
                    if (line.isEmpty()) {
                        // Blank line = event terminator; dispatch the buffered event.
                        if (dataBuilder.length > 0) {
                            // Drops the newline added after the last data line, so several data
                            // lines are joined by newlines. E.g. "event: snapshot", "data:
                            // {"a":1}" and a blank line dispatch the data {"a":1} under the name
                            // snapshot.
                            val data = dataBuilder.substring(0, dataBuilder.length - 1);
                            val store = state.store;
                            // Holding the lock across the generation check and publishState keeps
                            // another reader from applying or marking a stale generation in
                            // between.
                            synchronized(store) {
                                // Only snapshot/ready events of the current generation are applied.
                                val eventType = pendingEventName;
                                val isSyncEvent: Boolean = (eventType == "snapshot") || (eventType == "ready");
                                // store.epoch is compared with the generation this reader belongs
                                // to; on a mismatch the event is dropped, but the buffers below
                                // are still cleared.
                                if (state.generation == store.epoch && isSyncEvent) {
                                    // Malformed JSON throws JSONException out of the reader and
                                    // ends the stream.
                                    val parsedPayload: JSONObject = JSONObject(data);
                                    val revision = VpnStatusStore.revisionOf(parsedPayload);
                                    try {
                                        VpnStatusStore.recordSnapshot(store.context, state.apiBase, pendingEventName, parsedPayload, state.clientId, SystemClock.elapsedRealtime())
                                    } catch (e: Exception) {
                                        SupportLog.appendEvent(store.context, "sync_profile_failed_" + SupportLog.errorKind(e));
                                        // The failure is logged and rethrown, so revision and
                                        // publishState are left untouched for this event.
                                        throw e
                                    }
                                    // The revision is stored only after recordSnapshot succeeds
                                    // and before publishState runs.
                                    state.revision[0] = revision;
                                    ProfileStore(store.context, true).status.equals("provisioning");
                                    store.publishState(state.generation);
                                }
                            }
                        }
                        // The buffers are reset after every blank line, whether or not anything
                        // was dispatched.
                        dataBuilder.setLength(0);
                        pendingEventName = "message";
                    } else if (!line.startsWith(":")) {
                        // Non-empty line without leading colon: split into field name and value at the first colon.
                        val colonIndex: Int = line.indexOf(':');
                        // A line with no colon is all field name with an empty value, so "data"
                        // alone adds an empty line to the data. Lines starting with ':' never
                        // reach this point and are ignored.
                        val fieldName = if ((colonIndex < 0)) {
                            line;
                        } else {
                            line.substring(0, colonIndex);
                        }
                        val fieldEventValue = if ((colonIndex < 0)) {
                            "";
                        } else {
                            line.substring(colonIndex + 1);
                        }
                        // Strip a single leading space from the value, then handle known fields by name.
                        val value = if (fieldEventValue.startsWith(" ")) {
                            fieldEventValue.substring(1);
                        } else {
                            fieldEventValue;
                        }
                        // Only the event and data fields are acted on; any other field name is
                        // parsed and then dropped.
                        if (fieldName == "event") {
                            pendingEventName = value;
                        }

                        if (fieldName == "data") {
                            // Caps an event's data at 2,000,000 characters, counting the newlines
                            // already added but not the one about to be added. Going over aborts
                            // the read with IOException.
                            if (value.length + dataBuilder.length > 2000000) {
                                throw IOException("SSE event too large");
                            }
                            dataBuilder.append(value).append('\n');
                        }
                    }
                    continue;
                }

                // Separately caps a single line at 2,000,000 characters; line terminators are
                // never buffered, so they do not count toward the cap.
                if (textBuilder.length >= 2000000) {
                    throw IOException("SSE line too large");
                }
                textBuilder.append(char);
            }
        }
    }
}
