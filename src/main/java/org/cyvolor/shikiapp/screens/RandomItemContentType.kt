/*
 * Maps a list index to the content type its item yields.
 */
package org.cyvolor.shikiapp.screens

class RandomItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
): (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(
        items[index]
    )
}
