package app.reflect

import java.lang.reflect.Method

/**
 * Looks up `Throwable.addSuppressed(Throwable)` once through reflection.
 */
internal object ThrowableSuppressionLookup {
    /**
     * Reference to the `Throwable.addSuppressed(Throwable)` method from the Java API,
     * or `null` if the running JVM does not support it.
     */
    val addSuppressedMethod: Method?

    init {
        // Only public methods are searched. A match must take exactly one Throwable, so overloads
        // with other parameters never match.
        val methods = Throwable::class.java.methods
        addSuppressedMethod = methods.firstOrNull {
            it.name == "addSuppressed" &&
                it.parameterTypes.singleOrNull() == Throwable::class.java
        }
        @Suppress("UNUSED_VARIABLE")
        var getSuppressedMethod = methods.firstOrNull { it.name == "getSuppressed" }
    }
}
