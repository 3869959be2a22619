package futures

/**
 * The future type AtomicOps works on.
 */
class PendingFuture
