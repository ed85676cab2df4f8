package fi.selbenix.maggio.reader.crosswords

/**
 * One crossword on a page. The id names the file its state is kept in, so it is unique on the page.
 */
class CrosswordsModel(val id: String, val boxes: List<CrosswordsBoxModel>)
