package futures

/**
 * The waiter type AtomicOps works on.
 */
class Waiter
