/*
 * Gives every item of the lazy rate list one content type, so any item's composition can be reused
 * for another.
 */
package org.cyvolor.shikiapp.screens

/** Тип содержимого по умолчанию для элементов списка оценок — всегда null. */
internal object UserRateListDefaultContentType : (Any?) -> Any? {
	/**
	 * Ignores its argument, so every item gets the same null content type.
	 */
	override fun invoke(o: Any?): Any? {
		return null
	}
}
