/*
 * Orders map entries by their Int keys; each argument is first cast to Map.Entry.
 */
package com.wellaria.sdk

private class UploadEntryKeyComparator<T> : Comparator<Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: Any?, b: Any?): Int {
        val ae = a as Map.Entry<Int, *>
        val be = b as Map.Entry<Int, *>
        return compareValues(ae.key, be.key)
    }
}
