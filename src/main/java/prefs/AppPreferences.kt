/*
 * Opens the app's private "app_preferences" store, where screen settings are kept.
 */
package prefs

import android.content.Context
import android.content.SharedPreferences

class AppPreferences(context: Context) {
    val preferences: SharedPreferences = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
}
