package fi.selbenix.common.appconfig.n3k

/** The layouts the app config gives for its lists and screens (the "layout" block). */
data class LayoutSpecification(
    val enable: Boolean,
    val articleLayouts: List<ItemLayout>,
    val fragmentLayouts: List<FragmentLayout>,
    val ignoreArticles: ExpressionTreeNode?,
    val titleLayouts: List<ItemLayout>,
    val bannerLayouts: List<ItemLayout>,
    val colors: List<LayoutColor>,
    val fonts: List<FontFamily>,
    val textStyles: Map<String, TextStyle>,
    val conditionalDateFormats: HashMap<String, ArrayList<ConditionalDateFormat>>,
    val screenLayouts: List<ScreenLayout>,
    val bindings: List<ConditionalBindings>,
    val modifiers: LayoutModifiers,
    val templates: List<HashMap<String, Template>>,
)

/** The layout of an item where [condition] holds. */
data class ItemLayout(val name: String?, val condition: ExpressionTreeNode?, val layout: LayoutNode?)

data class FragmentLayout(val name: String?, val layout: LayoutNode?)

data class ScreenLayout(val name: String?, val condition: ExpressionTreeNode?, val content: ScreenLayoutContentNode?)

data class ScreenColumns(val count: Int?, val spacing: Double?, val widths: List<Double>?)

sealed class LayoutNode {
    data class StylingContent(val node: StylingContentNode) : LayoutNode()
    data class ContainerContent(val node: ContainerContentNode) : LayoutNode()
    data class Text(val node: TextNode) : LayoutNode()
    data class ForEach(val node: ForEachNode) : LayoutNode()
    data class Fragment(val node: FragmentNode) : LayoutNode()
    data class Image(val node: ImageNode) : LayoutNode()
    data class Rectangle(val node: RectangleNode) : LayoutNode()
    object Spacer : LayoutNode()
}

/** Padding and background around one child. */
data class StylingContentNode(val padding: ElementPadding?, val background: ColorVariantsOrReference?, val child: LayoutNode?)

/** Children laid out along [axis] ("horizontal" or "vertical"). */
data class ContainerContentNode(val axis: String?, val spacing: Double?, val children: List<LayoutNode>?)

data class TextNode(val text: ExpressionTreeNode?, val style: String?, val maxLines: Int?, val color: ColorVariantsOrReference?)

/** [child] once for each element of [items], bound to [itemName]. */
data class ForEachNode(val items: ExpressionTreeNode?, val itemName: String?, val child: LayoutNode?)

/** The FragmentLayout called [name]. */
data class FragmentNode(val name: String?)

data class ImageNode(val url: ExpressionTreeNode?, val aspectRatio: Double?)

data class RectangleNode(val color: ColorVariantsOrReference?, val cornerRadius: Double?, val gradient: List<GradientColor>?)
