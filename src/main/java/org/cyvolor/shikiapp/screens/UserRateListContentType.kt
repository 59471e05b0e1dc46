package org.cyvolor.shikiapp.screens

/** Тип содержимого элемента списка оценок по индексу. */
internal class UserRateListContentType(
	private val contentType: (Any?) -> Any?,
	private val items: List<Any?>,
) : (Int) -> Any? {
	override fun invoke(i: Int): Any? {
		// Looks up the item by index first; an out-of-range index throws before contentType runs.
		return contentType(items[i])
	}
}
