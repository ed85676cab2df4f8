/*
 * Binds a mixed, typed list of composition rows (header, feature, featured book, podcast, book
 * list, title, link and inline book) to RecyclerView rows, taking its data from a
 * CompositionViewModel set from outside. getItemViewType turns each item's type into its enum
 * ordinal, and onCreateViewHolder turns that ordinal back into a type to pick a layout.
 * onBindViewHolder first applies shared colours and titles to the rows that use the composition
 * list item layout, then runs a per-type branch that shows or hides sub-views and loads images.
 * Colours come from one of three sources, chosen in a fixed order: an explicit configuration, the
 * item's own colour, or defaults read from resources. Clicks are forwarded to the caller through
 * the Listener interface.
 */
package fi.selbenix.booklibraryui.adapters

import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.BookCoverOverlayHandler
import fi.selbenix.booklibraryui.BookCoverOverlayProvider
import fi.selbenix.booklibraryui.BookListItemHelper
import fi.selbenix.booklibraryui.BookListItemWidthCalculator
import fi.selbenix.booklibraryui.FeaturedHeaderViewUpdater
import fi.selbenix.booklibraryui.LinkListItemHelper
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.extensions.setTintColorFromInt
import fi.selbenix.booklibraryui.library.LibraryEntry
import fi.selbenix.booklibraryui.imageloading.CoverImageLoading
import fi.selbenix.booklibraryui.ratings.RatingViewHelper
import fi.selbenix.booklibraryui.setBookListItemButtonStates
import fi.selbenix.booklibraryui.viewmodel.CompositionViewModel
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.common.utils.getDrawableCompat

/**
 * Takes an optional colour configuration and an optional header updater. When viewConfiguration is
 * non-null, it overrides every item's own background colour. When featuredHeaderViewUpdater is
 * null, HEADER rows are inflated but never updated.
 */
class CompositionListAdapter(private val layoutInflater: LayoutInflater,
                             private val listener: Listener,
                             private val bookListItemWidthCalculator: BookListItemWidthCalculator,
                             private val viewConfiguration: CompositionViewConfiguration? = null,
                             private val featuredHeaderViewUpdater: FeaturedHeaderViewUpdater? = null) : RecyclerView.Adapter<BookLibraryListViewHolder>() {

    /**
     * Null until setViewModel is called; while it is null the adapter reports zero items and binds
     * nothing.
     */
    private var viewModel: CompositionViewModel? = null
    /**
     * These resource flags are read once, at construction, so changing them means building a new
     * adapter. They switch the featured-book layout, the blurred backdrop, list separators, round
     * feature images, the feature gradient and icon tinting.
     */
    private val showFullBookListItem = layoutInflater.context.resources.getBoolean(R.bool.booklibraryui_show_full_book_list_item_in_composition)
    private val blurredCoverEnabled = layoutInflater.context.resources.getBoolean(R.bool.booklibraryui_blurred_background_cover_enabled)
    private val showListSeparator = layoutInflater.context.resources.getBoolean(R.bool.booklibraryui_show_list_separator_in_composition)
    private val isFeatureImageRound = layoutInflater.context.resources.getBoolean(R.bool.booklibraryui_composition_list_item_round_feature_image)
    private val showGradientForFeatureItem = layoutInflater.context.resources.getBoolean(R.bool.booklibraryui_composition_list_feature_item_gradient)
    private val useTextColorForBookItemIcons = layoutInflater.context.resources.getBoolean(R.bool.booklibraryui_composition_book_item_icons_should_use_text_color)
    /**
     * The small book-list-item size in pixels. It fixes the cover width for feature, podcast and
     * featured-book rows, and the cover height when the full book list item is shown.
     */
    private val coverImageWidth = layoutInflater.context.resources.getDimensionPixelSize(R.dimen.booklibraryui_book_list_item_width_small)
    private val coverImageHeight = layoutInflater.context.resources.getDimensionPixelSize(R.dimen.booklibraryui_book_list_item_height_small)

    /**
     * Colours for even rows (main) and odd rows (alternate), plus whether an item may show both
     * its own title and its book list title at once.
     */
    data class CompositionViewConfiguration(val mainTextColor: Int,
                                            val mainBackgroundColor: Int,
                                            val alternateTextColor: Int,
                                            val alternateBackgroundColor: Int,
                                            val shouldShowItemTitleAndBookListTitle: Boolean)

    /**
     * Used whenever no viewConfiguration is passed and the item has no colour of its own. It also
     * decides whether both titles may be shown when viewConfiguration is null.
     */
    private val defaultViewConfiguration: CompositionViewConfiguration
    init {
        val defaultMainTextColor = layoutInflater.context.resources.getColor(R.color.booklibraryuiPodcastListMainTextColor)
        val defaultMainBackgroundColor = layoutInflater.context.resources.getColor(R.color.booklibraryuiPodcastListMainBackgroundColor)
        // The alternate colours read the same resources as the main ones, so with this default
        // configuration even and odd rows look the same.
        val defaultAlternateTextColor = layoutInflater.context.resources.getColor(R.color.booklibraryuiPodcastListMainTextColor)
        val defaultAlternateBackgroundColor = layoutInflater.context.resources.getColor(R.color.booklibraryuiPodcastListMainBackgroundColor)
        defaultViewConfiguration = CompositionViewConfiguration(defaultMainTextColor, defaultMainBackgroundColor, defaultAlternateTextColor, defaultAlternateBackgroundColor, true)
    }

    private val ratingsProvider = Provider.ratingsProvider
    /**
     * Draws INLINE_BOOK rows. Its selections go straight to listener.onBookSelected, without the
     * debug log that the private onBookSelected adds.
     */
    private val bookListItemHelper = BookListItemHelper(
            layoutInflater.context,
            bookListItemWidthCalculator,
            BookCoverOverlayProvider.Type.CATEGORY_LIST_ITEM,
            null,
            selectionListener = { listener.onBookSelected(it) })
    /**
     * Draws LINK rows, using the shared category-list icon provider to resolve link icons.
     */
    private val linkListItemHelper = LinkListItemHelper(layoutInflater.context, Provider.categoryListIconProvider)

    /**
     * Replaces the whole data set and rebinds every visible row; passing null empties the list.
     */
    fun setViewModel(viewModel: CompositionViewModel?) {
        this.viewModel = viewModel
        notifyDataSetChanged()
    }

    /**
     * The view type is the ordinal produced by getItemViewType, so the order of the Item.Type enum
     * must stay the same between the two calls. The when block covers every type, and five types
     * share the composition list item layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookLibraryListViewHolder {
        val type: CompositionViewModel.Item.Type = CompositionViewModel.Item.Type.values()[viewType]

        val view: View = when(type){
            CompositionViewModel.Item.Type.HEADER -> {
                layoutInflater.inflate(R.layout.booklibraryui_featured_logo_header, parent, false)
            }

            CompositionViewModel.Item.Type.FEATURE,
            CompositionViewModel.Item.Type.FEATURE_BOOK,
            CompositionViewModel.Item.Type.PODCAST,
            CompositionViewModel.Item.Type.LIST,
            CompositionViewModel.Item.Type.TITLE -> {
                layoutInflater.inflate(R.layout.booklibraryui_composition_list_item, parent, false)
            }

            CompositionViewModel.Item.Type.LINK -> {
                layoutInflater.inflate(R.layout.booklibraryui_category_list_item, parent, false)
            }

            CompositionViewModel.Item.Type.INLINE_BOOK -> {
                layoutInflater.inflate(R.layout.booklibraryui_book_list_item, parent, false)
            }
        }

        return BookLibraryListViewHolder(view)
    }

    /**
     * Binds in two passes. The shared colour and title setup for the composition-layout types runs
     * first, so each per-type branch below can override it; for example, FEATURE turns the feature
     * gradient back on after the base setup has hidden it. Rows are recycled, so each branch
     * resets the visibility and click listeners it relies on.
     */
    override fun onBindViewHolder(holder: BookLibraryListViewHolder, position: Int) {
        // A missing view model binds nothing and leaves the recycled view exactly as it was.
        val item = viewModel?.items?.get(position) ?: return
        val resources = layoutInflater.context.resources

        // Item colours are used only when no explicit configuration exists; with one,
        // itemBackgroundColor is always null. This also disables the FEATURE gradient below.
        val itemBackgroundColor = if (viewConfiguration != null) null else item.color
        // HEADER, LINK and INLINE_BOOK use other layouts that lack the composition views, so they
        // skip the base setup.
        when(item.type){
            CompositionViewModel.Item.Type.FEATURE,
            CompositionViewModel.Item.Type.FEATURE_BOOK,
            CompositionViewModel.Item.Type.PODCAST ,
            CompositionViewModel.Item.Type.LIST,
            CompositionViewModel.Item.Type.TITLE -> setBaseItemViewConfigurations(holder = holder, item = item, itemBackgroundColor = itemBackgroundColor, resources = resources, position = position)
            else -> {}
        }

        when(item.type) {
            CompositionViewModel.Item.Type.HEADER  -> {
                featuredHeaderViewUpdater?.updateView(holder.view)
            }

            // Shows the embedded book view in place of the plain cover card, and hides the podcast
            // episode count left over from a recycled row.
            CompositionViewModel.Item.Type.FEATURE_BOOK -> {
                holder.view.findViewById<LinearLayout>(R.id.compositionListItemDescriptionContainer).visibility = View.VISIBLE

                holder.view.findViewById<View>(R.id.compositionListItemBook).visibility = View.VISIBLE
                holder.view.findViewById<CardView>(R.id.compositionListItemCoverWrapper).visibility = View.GONE
                holder.view.findViewById<TextView>(R.id.compositionListItemPodcastEpisodeCount).visibility = View.GONE

                // FEATURE_BOOK items must carry a book; the !! throws if item.book is null.
                val book = item.book!!
                val remoteBook = book.remoteBook

                // Clicks on the top container go through the logging onBookSelected. The inner
                // book view below is made non-clickable, and the row's own listener is cleared.
                holder.view.findViewById<ConstraintLayout>(R.id.compositionListItemTopContainer).setOnClickListener {
                    onBookSelected(book)
                }

                ((holder.view.findViewById<View>(R.id.compositionListItemBook))).layoutParams.width = coverImageWidth

                holder.view.findViewById<View>(R.id.compositionListItemBook).isClickable = false
                // With the full book list item, the cover height is fixed and the width follows
                // the aspect ratio. Example: coverImageHeight 200 and a 400×600 cover give ratio
                // 200/600 ≈ 0.333 and a width of 133. The book view's own title block is shown,
                // and the composition-level title and author are hidden.
                if (showFullBookListItem) {
                    ((holder.view.findViewById<View>(R.id.compositionListItemBook))).findViewById<LinearLayout>(R.id.bookListTitleContainer).visibility = View.VISIBLE
                    val ratio = coverImageHeight.toFloat() / remoteBook.coverHeight
                    ((holder.view.findViewById<View>(R.id.compositionListItemBook))).findViewById<ImageView>(R.id.bookListItemCover).layoutParams.height = coverImageHeight
                    ((holder.view.findViewById<View>(R.id.compositionListItemBook))).findViewById<ImageView>(R.id.bookListItemCover).layoutParams.width = (remoteBook.coverWidth * ratio).toInt()
                    ((holder.view.findViewById<View>(R.id.compositionListItemBook))).findViewById<TextView>(R.id.bookListItemTitle).text = remoteBook.title
                    ((holder.view.findViewById<View>(R.id.compositionListItemBook))).findViewById<TextView>(R.id.bookListItemAuthor).text = remoteBook.authorOrArtist
                    holder.view.findViewById<TextView>(R.id.booklibraryuiCompositionListItemBookTitle).visibility = View.GONE
                    holder.view.findViewById<TextView>(R.id.booklibraryuiCompositionListItemBookAuthor).visibility = View.GONE
                } else {
                    ((holder.view.findViewById<View>(R.id.compositionListItemBook))).findViewById<LinearLayout>(R.id.bookListTitleContainer).visibility = View.GONE
                    ((holder.view.findViewById<View>(R.id.compositionListItemBook))).findViewById<ImageView>(R.id.bookListItemCover).layoutParams.width = coverImageWidth

                    // Otherwise the width is fixed and the height follows the ratio. Example:
                    // coverImageWidth 120 and a 400×600 cover give ratio 0.3 and a height of 180.
                    // The composition-level title and author views show the text instead.
                    val ratio = coverImageWidth.toFloat() / remoteBook.coverWidth
                    ((holder.view.findViewById<View>(R.id.compositionListItemBook))).findViewById<ImageView>(R.id.bookListItemCover).layoutParams.height = (remoteBook.coverHeight * ratio).toInt()
                    holder.view.findViewById<TextView>(R.id.booklibraryuiCompositionListItemBookTitle).visibility = View.VISIBLE
                    holder.view.findViewById<TextView>(R.id.booklibraryuiCompositionListItemBookTitle).text = remoteBook.title
                    holder.view.findViewById<TextView>(R.id.booklibraryuiCompositionListItemBookAuthor).visibility = View.VISIBLE
                    holder.view.findViewById<TextView>(R.id.booklibraryuiCompositionListItemBookAuthor).text = remoteBook.authorOrArtist
                }

                // Reads the size just written to the cover's layout params, so the image is
                // requested at the dimensions set by whichever branch ran above.
                CoverImageLoading.loadCover(
                        imageUrl = remoteBook.coverUrl,
                        view = ((holder.view.findViewById<View>(R.id.compositionListItemBook))).findViewById(R.id.bookListItemCover),
                        width = ((holder.view.findViewById<View>(R.id.compositionListItemBook))).findViewById<ImageView>(R.id.bookListItemCover).layoutParams.width,
                        height = ((holder.view.findViewById<View>(R.id.compositionListItemBook))).findViewById<ImageView>(R.id.bookListItemCover).layoutParams.height
                )

                // The blurred backdrop uses the same URL and size as the sharp cover. Its gradient
                // drawable is set or cleared together with its visibility, so a recycled row never
                // keeps a stale backdrop.
                if (blurredCoverEnabled) {
                    CoverImageLoading.loadBlurredCover(
                            context = layoutInflater.context,
                            imageUrl = remoteBook.coverUrl,
                            view = holder.view.findViewById(R.id.compositionBlurredCover),
                            width = ((holder.view.findViewById<View>(R.id.compositionListItemBook))).findViewById<ImageView>(R.id.bookListItemCover).layoutParams.width,
                            height = ((holder.view.findViewById<View>(R.id.compositionListItemBook))).findViewById<ImageView>(R.id.bookListItemCover).layoutParams.height
                    )
                    holder.view.findViewById<ImageView>(R.id.compositionBlurredCover).visibility = View.VISIBLE
                    holder.view.findViewById<FrameLayout>(R.id.compositionCoverGradient).visibility = View.VISIBLE
                    holder.view.findViewById<FrameLayout>(R.id.compositionCoverGradient).background = resources.getDrawableCompat(R.drawable.booklibraryui_detail_cover_background_gradient)
                } else {
                    holder.view.findViewById<ImageView>(R.id.compositionBlurredCover).visibility = View.GONE
                    holder.view.findViewById<FrameLayout>(R.id.compositionCoverGradient).visibility = View.GONE
                    holder.view.findViewById<FrameLayout>(R.id.compositionCoverGradient).background = null
                }

                // Button states, the cover overlay and ratings are all applied to the embedded
                // book view or its children, keyed by this book's entry and guid.
                setBookListItemButtonStates(libraryEntry = book, view = holder.view.findViewById<View>(R.id.compositionListItemBook))
                holder.view.setOnClickListener(null)
                BookCoverOverlayHandler.updateCoverOverlay(item.book, holder.view.findViewById<View>(R.id.compositionListItemBook), BookCoverOverlayProvider.Type.FEATURED_BOOK)
                RatingViewHelper.setImagesAndResourcesIfNeeded(
                        ratingsProvider = ratingsProvider,
                        guid = book.guid,
                        type = RatingViewHelper.Type.COMPOSITION,
                        container = holder.view.findViewById(R.id.booklibraryuiBookListItemRatingContainer),
                        label = holder.view.findViewById(R.id.booklibraryuiBookListItemRatingLabel),
                        icon = holder.view.findViewById(R.id.booklibraryuiBookListItemRatingIcon))
            }

            // Shows the plain cover card and hides the embedded book view and the episode count.
            CompositionViewModel.Item.Type.FEATURE -> {
                holder.view.findViewById<LinearLayout>(R.id.compositionListItemDescriptionContainer).visibility = View.VISIBLE

                holder.view.findViewById<View>(R.id.compositionListItemBook).visibility = View.GONE
                holder.view.findViewById<CardView>(R.id.compositionListItemCoverWrapper).visibility = View.VISIBLE
                holder.view.findViewById<TextView>(R.id.compositionListItemPodcastEpisodeCount).visibility = View.GONE

                // The image URL is scaled to the cover width. No click action is set for FEATURE
                // rows, and the row listener is cleared below.
                val urlString = ScaledImageUrlProvider.scaledImageUrl(item.imageUrl.toString(), coverImageWidth, 0, scale = 1)

                // A round image uses a corner radius of half the width and a height equal to the
                // width. Example: a width of 120 gives radius 60 on a 120×120 card. Otherwise the
                // radius is 0 and the height wraps the content.
                if (isFeatureImageRound) {
                    holder.view.findViewById<CardView>(R.id.compositionListItemCoverWrapper).radius = coverImageWidth / 2f
                    holder.view.findViewById<CardView>(R.id.compositionListItemCoverWrapper).layoutParams.height = coverImageWidth
                } else {
                    holder.view.findViewById<CardView>(R.id.compositionListItemCoverWrapper).radius = 0f
                    holder.view.findViewById<CardView>(R.id.compositionListItemCoverWrapper).layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                }

                CoverImageLoading.loadImage(
                        imageUrl = urlString,
                        width = coverImageWidth,
                        view = ((holder.view.findViewById<ImageView>(R.id.compositionListItemCover)))
                )

                holder.view.setOnClickListener(null)

                // Applies only when the item has its own colour and no explicit configuration
                // exists. The containers are made transparent so the gradient behind them shows,
                // and the gradient runs from the item colour to the main background colour.
                if (showGradientForFeatureItem && itemBackgroundColor != null) {
                    holder.view.findViewById<ConstraintLayout>(R.id.compositionListItemTopContainer).setBackgroundColor(Color.TRANSPARENT)
                    holder.view.findViewById<LinearLayout>(R.id.compositionListItemBookListTitleContainer).setBackgroundColor(Color.TRANSPARENT)
                    holder.view.findViewById<RecyclerView>(R.id.compositionListItemBookList).setBackgroundColor(Color.TRANSPARENT)
                    holder.view.findViewById<FrameLayout>(R.id.booklibraryuiCompositionFeatureGradient).visibility = View.VISIBLE
                    val gradient = resources.getDrawableCompat(R.drawable.booklibraryui_composition_list_feature_item_gradient) as GradientDrawable
                    // mutate makes this drawable's state its own, so setting colours here does not
                    // change other users of the same resource.
                    gradient.mutate()
                    // Only indices 0 and 1 exist in a two-element array, so the Color.RED branch
                    // is never reached.
                    val colorArray = IntArray(2) { i: Int ->
                        when(i){
                            0 -> itemBackgroundColor
                            1 -> resources.getColor(R.color.booklibraryuiMainBackgroundColor)
                            else -> Color.RED
                        }
                    }
                    gradient.colors = colorArray
                    holder.view.findViewById<FrameLayout>(R.id.booklibraryuiCompositionFeatureGradient).background = gradient
                }
            }

            // Podcast rows show a cover and a pluralised episode count taken from the book list
            // size. A null list counts as 0.
            CompositionViewModel.Item.Type.PODCAST -> {
                holder.view.findViewById<LinearLayout>(R.id.compositionListItemDescriptionContainer).visibility = View.VISIBLE
                holder.view.findViewById<View>(R.id.compositionListItemBook).visibility = View.GONE
                holder.view.findViewById<CardView>(R.id.compositionListItemCoverWrapper).visibility = View.VISIBLE

                val episodeCount = item.bookList?.size ?: 0
                holder.view.findViewById<TextView>(R.id.compositionListItemPodcastEpisodeCount).visibility = View.VISIBLE
                holder.view.findViewById<TextView>(R.id.compositionListItemPodcastEpisodeCount).text = resources.getQuantityString(R.plurals.booklibraryui_podcast_episode_count, episodeCount, episodeCount)

                val urlString = ScaledImageUrlProvider.scaledImageUrl(item.imageUrl.toString(), coverImageWidth, 0, scale = 1)

                CoverImageLoading.loadImage(
                        imageUrl = urlString,
                        width = coverImageWidth,
                        view = ((holder.view.findViewById<ImageView>(R.id.compositionListItemCover)))
                )
                // Title and book list are read when the click happens. If either is null the click
                // does nothing; otherwise the listener receives each entry's remote guid, in list
                // order.
                holder.view.setOnClickListener {
                    val title = item.title ?: return@setOnClickListener
                    val bookList = item.bookList?.map { it -> it.remoteBook.guid } ?: return@setOnClickListener
                    listener.onPodcastSelected(title, bookList)
                }

                // The episode overlay is drawn only when the item carries a book. The early return
                // is safe here because this is the last step of the bind.
                val episode = item.book ?: return
                BookCoverOverlayHandler.updateCoverOverlay(episode, holder.view.findViewById<View>(R.id.compositionListItemBook), BookCoverOverlayProvider.Type.FEATURED_PODCAST)
            }

            // Null titles become empty strings. The top divider is shown only for the first link
            // in an inline list (inlineListPosition 0), and every link gets a bottom divider.
            CompositionViewModel.Item.Type.LINK -> {
                val linkText = item.title ?: ""
                val bookListTitle = item.bookListTitle ?: ""
                val isTopSpaceVisible = item.inlineListPosition == 0

                linkListItemHelper.updateView(
                        context = layoutInflater.context,
                        holder = holder,
                        showTopDivider = isTopSpaceVisible,
                        showBottomDivider = true,
                        addMarginForTopDivider = true,
                        showGenericIconIfIdentifierIsNull = false,
                        linkTitle = linkText,
                        linkIconIdentifier = item.linkIcon,
                        onClickListener = { listener.onBookListSelected(bookListTitle, linkText) }
                )
            }

            CompositionViewModel.Item.Type.INLINE_BOOK -> {
                // An inline book row without a book returns without touching the view, so it keeps
                // whatever a recycled holder showed.
                val libraryEntry = item.book ?: return
                bookListItemHelper.updateView(
                        holder = holder,
                        libraryEntry = libraryEntry
                )
            }

            else -> {
                // Reached by LIST and TITLE, the only composition-layout types without their own
                // branch. They hide the description and episode count and take no clicks.
                holder.view.findViewById<LinearLayout>(R.id.compositionListItemDescriptionContainer).visibility = View.GONE
                holder.view.findViewById<TextView>(R.id.compositionListItemPodcastEpisodeCount).visibility = View.GONE
                holder.view.setOnClickListener(null)
            }
        }
    }

    /**
     * Sets the description, picks one of three colour paths, hides the feature gradient and then
     * fills in the titles. Example: with no configuration, an item colour of 0xFF336699 takes
     * applyItemColor; with neither a configuration nor an item colour, the defaults apply.
     */
    private fun setBaseItemViewConfigurations(
            holder: BookLibraryListViewHolder,
            item: CompositionViewModel.Item,
            itemBackgroundColor: Int?,
            resources: Resources,
            position: Int
    ){
        holder.view.findViewById<TextView>(R.id.compositionListItemDescriptionText).text = item.description

        // A local copy of the nullable property lets the when branch smart-cast it to non-null.
        val viewConfiguration = viewConfiguration
        when {
            viewConfiguration != null -> applyColorConfiguration(
                    position = position,
                    holder = holder,
                    adapter = this@CompositionListAdapter,
                    item = item,
                    viewConfiguration = viewConfiguration
            )
            itemBackgroundColor != null -> applyItemColor(
                    holder = holder,
                    item = item,
                    adapter = this,
                    resources = resources,
                    itemBackgroundColor = itemBackgroundColor
            )
            else -> applyColorConfiguration(
                    position = position,
                    holder = holder,
                    adapter = this,
                    item = item,
                    viewConfiguration = defaultViewConfiguration
            )
        }
        // Hidden on every bind; only the FEATURE branch turns it back on afterwards.
        holder.view.findViewById<FrameLayout>(R.id.booklibraryuiCompositionFeatureGradient).visibility = View.GONE

        setItemTitleTextAndVisibility(item, holder)
    }

    /**
     * Tints the four read and listen buttons of the book views inside this row.
     */
    private fun setIconColor(holder: BookLibraryListViewHolder, color: Int) {
        holder.view.findViewById<ImageView>(R.id.bookListReadButton).setTintColorFromInt(color)
        holder.view.findViewById<ImageView>(R.id.bookListReadDiskButton).setTintColorFromInt(color)
        holder.view.findViewById<ImageView>(R.id.bookListListenButton).setTintColorFromInt(color)
        holder.view.findViewById<ImageView>(R.id.bookListListenDiskButton).setTintColorFromInt(color)
    }

    /**
     * Alternates colours by adapter position, so a row's colours depend on where it sits, not on
     * the item. Example: position 3 gives 3 % 2 = 1 and the alternate colours; position 4 gives
     * the main colours. The whole row and its inner containers get the same background.
     */
    private fun applyColorConfiguration(
            position: Int,
            holder: BookLibraryListViewHolder,
            adapter: CompositionListAdapter,
            item: CompositionViewModel.Item,
            viewConfiguration: CompositionViewConfiguration
    ){
        val isOdd = position % 2
        val textColor = if (isOdd == 0) viewConfiguration.mainTextColor else viewConfiguration.alternateTextColor
        val backgroundColor = if (isOdd == 0) viewConfiguration.mainBackgroundColor else viewConfiguration.alternateBackgroundColor
        holder.view.setBackgroundColor(backgroundColor)
        holder.view.findViewById<ConstraintLayout>(R.id.compositionListItemTopContainer).setBackgroundColor(backgroundColor)
        holder.view.findViewById<LinearLayout>(R.id.compositionListItemBookListTitleContainer).setBackgroundColor(backgroundColor)
        holder.view.findViewById<RecyclerView>(R.id.compositionListItemBookList).setBackgroundColor(backgroundColor)
        holder.view.findViewById<TextView>(R.id.compositionListItemBookListTitle).setTextColor(textColor)

        holder.view.findViewById<TextView>(R.id.compositionListItemDescriptionText).setTextColor(textColor)
        holder.view.findViewById<TextView>(R.id.compositionListItemTitle).setTextColor(textColor)
        holder.view.findViewById<TextView>(R.id.booklibraryuiCompositionListItemBookAuthor).setTextColor(textColor)
        holder.view.findViewById<TextView>(R.id.booklibraryuiCompositionListItemBookTitle).setTextColor(textColor)

        // This path may show the title separator and never tints the book list icons (it passes a
        // null colour).
        adapter.setListItemTitleSeparatorVisibility(item, holder)
        adapter.setBookListVisibility(item, holder, null)
    }

    /**
     * Paints only the inner containers with the item colour, not the row view itself. Text uses
     * the item's text colour when it has one, otherwise fixed resource colours per text role.
     */
    private fun applyItemColor(
            holder: BookLibraryListViewHolder,
            item: CompositionViewModel.Item,
            adapter: CompositionListAdapter,
            resources: Resources,
            itemBackgroundColor: Int,
    ){
        holder.view.findViewById<ConstraintLayout>(R.id.compositionListItemTopContainer).setBackgroundColor(itemBackgroundColor)

        val textColor = item.textColor
        if (textColor != null) {
            holder.view.findViewById<TextView>(R.id.compositionListItemBookListTitle).setTextColor(textColor)

            holder.view.findViewById<TextView>(R.id.compositionListItemDescriptionText).setTextColor(textColor)
            holder.view.findViewById<TextView>(R.id.compositionListItemTitle).setTextColor(textColor)
            holder.view.findViewById<TextView>(R.id.booklibraryuiCompositionListItemBookAuthor).setTextColor(textColor)
            holder.view.findViewById<TextView>(R.id.booklibraryuiCompositionListItemBookTitle).setTextColor(textColor)
            holder.view.findViewById<TextView>(R.id.compositionListItemTitleSmall).setTextColor(textColor)

        } else {
            holder.view.findViewById<TextView>(R.id.compositionListItemBookListTitle).setTextColor(resources.getColor(R.color.booklibraryuiCompositionItemTitle))

            holder.view.findViewById<TextView>(R.id.compositionListItemDescriptionText).setTextColor(resources.getColor(R.color.booklibraryuiCompositionItemDescription))
            holder.view.findViewById<TextView>(R.id.compositionListItemTitle).setTextColor(resources.getColor(R.color.booklibraryuiCompositionItemTitle))
            holder.view.findViewById<TextView>(R.id.booklibraryuiCompositionListItemBookAuthor).setTextColor(resources.getColor(R.color.booklibraryuiCompositionItemBookAuthor))
            holder.view.findViewById<TextView>(R.id.booklibraryuiCompositionListItemBookTitle).setTextColor(resources.getColor(R.color.booklibraryuiCompositionItemBookTitle))
            holder.view.findViewById<TextView>(R.id.compositionListItemTitleSmall).setTextColor(resources.getColor(R.color.booklibraryuiCompositionItemTitleSmall))
        }

        holder.view.findViewById<LinearLayout>(R.id.compositionListItemBookListTitleContainer).setBackgroundColor(itemBackgroundColor)
        holder.view.findViewById<RecyclerView>(R.id.compositionListItemBookList).setBackgroundColor(itemBackgroundColor)

        // Item-coloured rows never show the title separator, whatever showListSeparator says.
        holder.view.findViewById<LinearLayout>(R.id.compositionListItemTitleSeparator).visibility = View.GONE

        // When icons follow the text colour, the same colour (item text colour, or the title
        // colour resource) tints the row's buttons and is passed down to the nested book list.
        if (adapter.useTextColorForBookItemIcons) {
            val color = item.textColor ?: resources.getColor(R.color.booklibraryuiCompositionItemTitle)
            setIconColor(holder, color)
            adapter.setBookListVisibility(item, holder, color)
        } else {
            adapter.setBookListVisibility(item, holder, null)
        }
    }

    /**
     * The separator shows only when the flag is on and the item is not a podcast.
     */
    private fun setListItemTitleSeparatorVisibility(item: CompositionViewModel.Item, holder: BookLibraryListViewHolder){
        if (showListSeparator && item.type != CompositionViewModel.Item.Type.PODCAST) {
            holder.view.findViewById<LinearLayout>(R.id.compositionListItemTitleSeparator).visibility = View.VISIBLE
        } else {
            holder.view.findViewById<LinearLayout>(R.id.compositionListItemTitleSeparator).visibility = View.GONE
        }
    }

    /**
     * Shows a horizontal nested list for any non-podcast item with a book list, including an empty
     * one; otherwise hides it. A new adapter and layout manager are built on every bind, so no
     * state carries over from a recycled row.
     */
    private fun setBookListVisibility(item: CompositionViewModel.Item, holder: BookLibraryListViewHolder, iconAndTextColor: Int?){
        if (item.type != CompositionViewModel.Item.Type.PODCAST &&
                item.bookList != null
        ) {
            holder.view.findViewById<RecyclerView>(R.id.compositionListItemBookList).visibility = View.VISIBLE
            // The width calculator measures this row's nested RecyclerView. Selections pass
            // through the logging onBookSelected.
            val bookListAdapter = BookListAdapter(
                    layoutInflater = layoutInflater,
                    itemWidthCalculator = BookListItemWidthCalculator(holder.view.findViewById(R.id.compositionListItemBookList), listType = BookListAdapter.ListType.HORIZONTAL),
                    listType = BookCoverOverlayProvider.Type.FEATURED_BOOK_LIST_ITEM,
                    shouldCalculateMaxHeightForUnifiedCoverContainerHeight = layoutInflater.context.resources.getBoolean(R.bool.booklibraryui_use_horizontal_book_list_unified_cover_container_height),
                    iconAndTextColor = iconAndTextColor,
                    selectionListener = { onBookSelected(it) })

            bookListAdapter.setBooks(item.bookList)

            val linearLayoutManager = LinearLayoutManager(layoutInflater.context, LinearLayoutManager.HORIZONTAL, false)
            val bookListRecyclerView = holder.view.findViewById<RecyclerView>(R.id.compositionListItemBookList)
            bookListRecyclerView.layoutManager = linearLayoutManager
            bookListRecyclerView.adapter = bookListAdapter
        } else {
            holder.view.findViewById<RecyclerView>(R.id.compositionListItemBookList).visibility = View.GONE
        }
    }

    /**
     * Zero when there is no view model or it has no item list.
     */
    override fun getItemCount(): Int {
        return viewModel?.items?.size ?: 0
    }

    /**
     * Returns the type's ordinal, which onCreateViewHolder maps back to a type. When there is no
     * view model it returns -1.
     */
    override fun getItemViewType(position: Int): Int {
        val item = viewModel?.items?.get(position) ?: return -1
        return item.type.ordinal
    }

    /**
     * LIST rows show only the book list title container. Other rows show either both titles (item
     * title small, book list title big) or just the item title big, and they always hide the book
     * list title container.
     */
    private fun setItemTitleTextAndVisibility(item: CompositionViewModel.Item, holder: BookLibraryListViewHolder) {
        if (item.type == CompositionViewModel.Item.Type.LIST) {
            holder.view.findViewById<TextView>(R.id.compositionListItemTitle).visibility = View.GONE
            holder.view.findViewById<TextView>(R.id.compositionListItemBookListTitle).text = item.bookListTitle
            holder.view.findViewById<LinearLayout>(R.id.compositionListItemBookListTitleContainer).visibility = visibilityForString(item.bookListTitle)
        } else {
            val config = viewConfiguration ?: defaultViewConfiguration
            if (item.hasBothTitles && config.shouldShowItemTitleAndBookListTitle) {
                holder.view.findViewById<TextView>(R.id.compositionListItemTitleSmall).text = item.title
                holder.view.findViewById<TextView>(R.id.compositionListItemTitleSmall).visibility = visibilityForString(item.title)
                holder.view.findViewById<TextView>(R.id.compositionListItemTitle).text = item.bookListTitle
                holder.view.findViewById<TextView>(R.id.compositionListItemTitle).visibility = visibilityForString(item.bookListTitle)
                // The title's original top margin is saved in its tag the first time both titles
                // are shown, then the margin is set to 0. Because the tag stays with the recycled
                // view, the single-title branch can restore the margin later.
                if (holder.view.findViewById<TextView>(R.id.compositionListItemTitle).tag == null) {
                    holder.view.findViewById<TextView>(R.id.compositionListItemTitle).tag = (holder.view.findViewById<TextView>(R.id.compositionListItemTitle).layoutParams as LinearLayout.LayoutParams).topMargin
                }
                (holder.view.findViewById<TextView>(R.id.compositionListItemTitle).layoutParams as LinearLayout.LayoutParams).setMargins(
                        (holder.view.findViewById<TextView>(R.id.compositionListItemTitle).layoutParams as LinearLayout.LayoutParams).leftMargin,
                        0,
                        (holder.view.findViewById<TextView>(R.id.compositionListItemTitle).layoutParams as LinearLayout.LayoutParams).rightMargin,
                        (holder.view.findViewById<TextView>(R.id.compositionListItemTitle).layoutParams as LinearLayout.LayoutParams).bottomMargin
                )
            } else {
                // Only the item title is shown, in the big title view
                holder.view.findViewById<TextView>(R.id.compositionListItemTitleSmall).visibility = View.GONE
                holder.view.findViewById<TextView>(R.id.compositionListItemTitle).text = item.title
                holder.view.findViewById<TextView>(R.id.compositionListItemTitle).visibility = visibilityForString(item.title)
                // If the tag was never set, the margin is left as it is, which is the layout's own
                // value.
                val savedTopMargin = holder.view.findViewById<TextView>(R.id.compositionListItemTitle).tag as? Int
                if (savedTopMargin != null) {
                    (holder.view.findViewById<TextView>(R.id.compositionListItemTitle).layoutParams as LinearLayout.LayoutParams).topMargin = savedTopMargin
                }
            }
            holder.view.findViewById<LinearLayout>(R.id.compositionListItemBookListTitleContainer).visibility = View.GONE
        }
    }

    /**
     * Null, empty or whitespace-only text hides the view; any other text shows it.
     */
    private fun visibilityForString(string: String?) = if (string.isNullOrBlank()) View.GONE else View.VISIBLE

    /**
     * Logs the book's guid at debug level before passing the selection to the listener.
     */
    private fun onBookSelected(book: LibraryEntry) {
        Log.debug { book.guid.toString() }
        listener.onBookSelected(book)
    }

    /**
     * Callbacks for a book tap, a link tap (book list title and link text, both possibly empty)
     * and a podcast tap (title and episode guids).
     */
    interface Listener {
        fun onBookSelected(libraryEntry: LibraryEntry)
        fun onBookListSelected(bookListName: String, title: String)
        fun onPodcastSelected(title: String, books: List<Guid>)
    }
}
