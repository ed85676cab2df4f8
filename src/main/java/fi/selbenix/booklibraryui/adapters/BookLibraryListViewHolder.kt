/*
 * A RecyclerView holder that keeps its item view as a public property.
 */
package fi.selbenix.booklibraryui.adapters

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class BookLibraryListViewHolder(val view: View) : RecyclerView.ViewHolder(view)
