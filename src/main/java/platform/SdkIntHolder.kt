/*
 * Reads Build.VERSION.SDK_INT once when the class is initialized; any failure or non-positive
 * value leaves null.
 */
package platform

/**
 * The Android SDK level read once by reflection; null when not running on Android.
 */
object SdkIntHolder {
    @JvmField
    val sdkInt: Int? = try {
        Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null) as? Int
    } catch (e: Throwable) {
        null
    }?.takeIf { it > 0 }
}
