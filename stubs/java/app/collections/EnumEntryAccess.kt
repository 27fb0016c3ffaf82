// Stands in for kotlin.enums.EnumEntries (sealed, so app classes cannot implement it): app.collections.EnumEntryList.
package app.collections

interface EnumEntryAccess<T> : List<T>
