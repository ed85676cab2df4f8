/*
 * ViewHolder that only keeps the row view for the settings list.
 */
package fi.selbenix.booksappui.settings

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class SettingsListItemHolder(val view: View) : RecyclerView.ViewHolder(view) {
}
