package futures

/**
 * The listener type AtomicOps works on.
 */
class Listener
