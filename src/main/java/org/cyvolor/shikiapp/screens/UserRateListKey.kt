package org.cyvolor.shikiapp.screens

/** Ключ элемента списка оценок по индексу. */
internal class UserRateListKey(
	private val key: (Any?) -> Any,
	private val items: List<Any?>,
) : (Int) -> Any {
	override fun invoke(i: Int): Any {
		// The index must lie within items; otherwise the lookup throws IndexOutOfBoundsException.
		return key(items[i])
	}
}
