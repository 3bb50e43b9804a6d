/*
 * Shows a string as a short Toast from any Context.
 */
package xyz.ralrilia.regulib

import android.content.Context
import android.widget.Toast

fun Context.showToast(text: String) {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}
