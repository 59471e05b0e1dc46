package org.cyvolor.shikiapp.screens

// Default content type for the random list items: none
object RandomDefaultContentType: (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
