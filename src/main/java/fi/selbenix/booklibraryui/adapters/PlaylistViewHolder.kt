/*
 * Wraps a playlist row's root view for the adapter's binding code.
 */
package fi.selbenix.booklibraryui.adapters

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class PlaylistViewHolder(val view: View) : RecyclerView.ViewHolder(view)
