/*
 * Keeps the chosen package names as one string set in private SharedPreferences. Readers get an
 * empty set until something is saved, and isInitialized tells a saved empty choice apart from no
 * choice at all.
 */
package com.example.notifysync.data

import android.content.Context

/**
 * The apps whose notifications are forwarded, as picked in AppForwardSettingsActivity.
 */
object AppForwardingStore {

    private const val PREFS_NAME = "notifysync"
    private const val KEY_SELECTED_PACKAGES = "forward_selected_packages"

    /** True once a choice has been saved, even an empty one. */
    fun isInitialized(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).contains(KEY_SELECTED_PACKAGES)

    /**
     * The set is copied because the one SharedPreferences returns must not be modified.
     */
    fun getSelectedPackages(context: Context): Set<String> =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getStringSet(KEY_SELECTED_PACKAGES, null)?.toSet() ?: emptySet()

    fun saveSelectedPackages(context: Context, packages: Set<String>) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putStringSet(KEY_SELECTED_PACKAGES, HashSet(packages))
            .apply()
    }
}
