/*
 * Searched once, when the class loads, among the public methods for the overload taking one
 * Throwable; a null field means none was found.
 */
package reflection

import java.lang.reflect.Method

/**
 * Throwable.addSuppressed looked up by reflection; null where the runtime lacks it.
 */
object SuppressedMethodHolder {
    @JvmField
    val method: Method? = Throwable::class.java.methods.find {
        it.name == "addSuppressed" && it.parameterTypes.singleOrNull() == Throwable::class.java
    }
}
