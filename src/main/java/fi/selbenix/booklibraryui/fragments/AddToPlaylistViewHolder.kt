/*
 * Wraps one inflated row view for the add-to-playlist list adapter.
 */
package fi.selbenix.booklibraryui.fragments

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class AddToPlaylistViewHolder(val view: View) : RecyclerView.ViewHolder(view)
