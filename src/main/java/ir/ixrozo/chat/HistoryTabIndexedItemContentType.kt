package ir.ixrozo.chat

/** Content type of each history item: none. */
internal class HistoryTabIndexedItemContentType(
    private val items: List<ChatSession>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // Indexing still throws for an out-of-range index; every content type is null.
        items[i]
        return null
    }
}
