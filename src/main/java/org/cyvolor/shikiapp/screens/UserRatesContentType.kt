package org.cyvolor.shikiapp.screens

/** Тип содержимого чипа сортировки по индексу. */
internal class UserRatesContentType(
	private val contentType: (Any?) -> Any?,
	private val items: List<Any?>,
) : (Int) -> Any? {
	override fun invoke(i: Int): Any? {
		// Looks up the chip by index first; an out-of-range index throws before contentType runs.
		return contentType(items[i])
	}
}
