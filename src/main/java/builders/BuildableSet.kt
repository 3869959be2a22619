/*
 * Holds only its backing map; EMPTY wraps the already read-only BuildableMap.EMPTY.
 */
package builders

/**
 * A set builder backed by a map builder.
 */
class BuildableSet(val backing: BuildableMap) {
    companion object {
        val EMPTY = BuildableSet(BuildableMap.EMPTY)
    }
}
