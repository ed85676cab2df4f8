/*
 * Shows a book's title and author in one of two header slots, above or below the cover, picked by
 * a boolean resource that each helper reads again from the view's context on every call.
 * inflateTitleAuthorView puts the shared title/author layout into the chosen container. The other
 * helpers find the title EditText and author TextView inside whichever container that same
 * resource picks. Call inflateTitleAuthorView on the root first, so the chosen container holds
 * bookDetailsTitle and bookDetailsAuthor. If the resource value differs between the inflate call
 * and later calls, the lookups search the other, empty container.
 */
package fi.selbenix.booklibraryui.fragments

import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import fi.selbenix.booklibraryui.R

fun inflateTitleAuthorView(inflater: LayoutInflater, parentView: View){
    // Both branches inflate the same layout and attach it to their container, because inflate with
    // a root and no attach flag adds the result as a child.
    if(isTitleAuthorAboveCover(parentView)){
        inflater.inflate(R.layout.booklibraryui_detail_title_author,
            parentView.findViewById<LinearLayout>(R.id.booklibraryuiDetailTitleAuthorTopContainer) as ViewGroup
        )
    } else {
        inflater.inflate(R.layout.booklibraryui_detail_title_author,
            parentView.findViewById<LinearLayout>(R.id.booklibraryuiDetailTitleAuthorBottomContainer) as ViewGroup
        )
    }
}

/**
 * The chosen container is made visible and the other is hidden, so only one copy of the header is
 * ever on screen.
 */
fun setTitleAuthorStrings(view: View, mainTitle: String?, subTitle: String?, mainTitlePlaceholder: String? = null){
    if(isTitleAuthorAboveCover(view)){
        view.findViewById<LinearLayout>(R.id.booklibraryuiDetailTitleAuthorTopContainer).visibility = View.VISIBLE
        view.findViewById<LinearLayout>(R.id.booklibraryuiDetailTitleAuthorBottomContainer).visibility = View.GONE
        // The hint appears whenever the title text is empty, for example when mainTitle is null,
        // so mainTitlePlaceholder acts as the prompt for an untitled entry.
        view.findViewById<LinearLayout>(R.id.booklibraryuiDetailTitleAuthorTopContainer).findViewById<EditText>(R.id.bookDetailsTitle).setText(mainTitle, TextView.BufferType.NORMAL)
        view.findViewById<LinearLayout>(R.id.booklibraryuiDetailTitleAuthorTopContainer).findViewById<EditText>(R.id.bookDetailsTitle).hint = mainTitlePlaceholder
        // A null subTitle hides the author line entirely, while an empty string keeps it visible
        // with no text.
        if(subTitle != null){
            view.findViewById<LinearLayout>(R.id.booklibraryuiDetailTitleAuthorTopContainer).findViewById<TextView>(R.id.bookDetailsAuthor).text = subTitle
            view.findViewById<LinearLayout>(R.id.booklibraryuiDetailTitleAuthorTopContainer).findViewById<TextView>(R.id.bookDetailsAuthor).visibility = View.VISIBLE
        } else {
            view.findViewById<LinearLayout>(R.id.booklibraryuiDetailTitleAuthorTopContainer).findViewById<TextView>(R.id.bookDetailsAuthor).visibility = View.GONE
        }
    } else {
        view.findViewById<LinearLayout>(R.id.booklibraryuiDetailTitleAuthorTopContainer).visibility = View.GONE
        view.findViewById<LinearLayout>(R.id.booklibraryuiDetailTitleAuthorBottomContainer).visibility = View.VISIBLE
        view.findViewById<LinearLayout>(R.id.booklibraryuiDetailTitleAuthorBottomContainer).findViewById<EditText>(R.id.bookDetailsTitle).setText(mainTitle, TextView.BufferType.NORMAL)
        view.findViewById<LinearLayout>(R.id.booklibraryuiDetailTitleAuthorBottomContainer).findViewById<EditText>(R.id.bookDetailsTitle).hint = mainTitlePlaceholder
        if(subTitle != null){
            view.findViewById<LinearLayout>(R.id.booklibraryuiDetailTitleAuthorBottomContainer).findViewById<TextView>(R.id.bookDetailsAuthor).text = subTitle
            view.findViewById<LinearLayout>(R.id.booklibraryuiDetailTitleAuthorBottomContainer).findViewById<TextView>(R.id.bookDetailsAuthor).visibility = View.VISIBLE
        } else {
            view.findViewById<LinearLayout>(R.id.booklibraryuiDetailTitleAuthorBottomContainer).findViewById<TextView>(R.id.bookDetailsAuthor).visibility = View.GONE
        }
    }
}

/**
 * Disabling the EditText stops the user from editing the title but keeps its current text.
 */
fun setTitleEditable(view: View, isEditable: Boolean){
    if(isTitleAuthorAboveCover(view))
        view.findViewById<LinearLayout>(R.id.booklibraryuiDetailTitleAuthorTopContainer).findViewById<EditText>(R.id.bookDetailsTitle).isEnabled = isEditable
    else
        view.findViewById<LinearLayout>(R.id.booklibraryuiDetailTitleAuthorBottomContainer).findViewById<EditText>(R.id.bookDetailsTitle).isEnabled = isEditable
}

/**
 * Returns whatever is currently in the title field, including unsaved user edits, so it reads live
 * input rather than the value last passed to setTitleAuthorStrings.
 */
fun getTitleText(view: View): String? {
    return if(isTitleAuthorAboveCover(view))
        view.findViewById<LinearLayout>(R.id.booklibraryuiDetailTitleAuthorTopContainer).findViewById<EditText>(R.id.bookDetailsTitle).text?.toString()
    else
        view.findViewById<LinearLayout>(R.id.booklibraryuiDetailTitleAuthorBottomContainer).findViewById<EditText>(R.id.bookDetailsTitle).text?.toString()
}

/**
 * The watcher is attached only to the title field in the currently selected container.
 */
fun addTitleTextWatcher(view: View, textWatcher: TextWatcher){
    if(isTitleAuthorAboveCover(view))
        view.findViewById<LinearLayout>(R.id.booklibraryuiDetailTitleAuthorTopContainer).findViewById<EditText>(R.id.bookDetailsTitle).addTextChangedListener(textWatcher)
    else
        view.findViewById<LinearLayout>(R.id.booklibraryuiDetailTitleAuthorBottomContainer).findViewById<EditText>(R.id.bookDetailsTitle).addTextChangedListener(textWatcher)
}

/**
 * Removal needs the same TextWatcher instance that was added, and it must go through the same
 * container choice, or the watcher stays attached.
 */
fun removeTitleTextWatcher(view: View, textWatcher: TextWatcher){
    if(isTitleAuthorAboveCover(view))
        view.findViewById<LinearLayout>(R.id.booklibraryuiDetailTitleAuthorTopContainer).findViewById<EditText>(R.id.bookDetailsTitle).removeTextChangedListener(textWatcher)
    else
        view.findViewById<LinearLayout>(R.id.booklibraryuiDetailTitleAuthorBottomContainer).findViewById<EditText>(R.id.bookDetailsTitle).removeTextChangedListener(textWatcher)
}

/**
 * Read on every call rather than cached, so all helpers follow the resource value of the view's
 * current configuration.
 */
private fun isTitleAuthorAboveCover(view: View): Boolean{
    return view.context.resources.getBoolean(R.bool.booklibraryui_detail_title_author_above_cover)
}
