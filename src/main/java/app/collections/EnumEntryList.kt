/*
 * A read-only list over a fixed array of enum constants, where lookups use each constant's ordinal
 * as its index instead of scanning the array.
 */
package app.collections

import java.io.Serializable

internal class EnumEntryList<T : Enum<T>>(
    val elements: Array<T>,
) : AbstractList<T>(), EnumEntryAccess<T>, Serializable {
    override val size: Int
        get() = elements.size

    override fun indexOf(element: T): Int {
        val ordinal = element.ordinal
        // The identity check handles arrays that are not in ordinal order: an out-of-range ordinal
        // gives null and a mismatch gives -1.
        return if (elements.getOrNull(ordinal) === element) ordinal else -1
    }

    override fun lastIndexOf(element: T): Int = indexOf(element)

    override fun contains(element: T): Boolean =
        elements.getOrNull(element.ordinal) === element

    override operator fun get(index: Int): T {
        if (index < 0 || index >= elements.size) {
            throw IndexOutOfBoundsException("Index $index out of bounds for size ${elements.size}")
        }
        return elements[index]
    }
}
