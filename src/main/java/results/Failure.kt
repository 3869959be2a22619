package results

/**
 * A failed result: holds the exception in place of a value.
 */
class Failure(val exception: Throwable)
