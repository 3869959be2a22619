/*
 * Tracks a builder's length and read-only flag; build freezes it.
 */
package builders

/**
 * A map builder's state: its parent (set for a view of another builder), its used length and
 * whether it was built into a read-only map.
 */
class BuildableMap {
    var parent: BuildableMap? = null
    var length: Int = 0
    var isReadOnly: Boolean = false

    fun checkMutable() {
        if (isReadOnly) throw UnsupportedOperationException()
    }

    fun build(): BuildableMap {
        checkMutable()
        isReadOnly = true
        // Length 0 yields the shared EMPTY; a second build throws because isReadOnly is already
        // set.
        return if (length > 0) this else EMPTY
    }

    companion object {
        val EMPTY = BuildableMap().apply { isReadOnly = true }
    }
}
