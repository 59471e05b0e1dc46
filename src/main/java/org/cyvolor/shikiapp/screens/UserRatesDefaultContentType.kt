/*
 * Gives every sort chip one content type, so the lazy row can reuse any chip's composition for
 * another.
 */
package org.cyvolor.shikiapp.screens

/** Тип содержимого по умолчанию для чипов сортировки — всегда null. */
internal object UserRatesDefaultContentType : (Any?) -> Any? {
	/**
	 * Ignores its argument, so every chip gets the same null content type.
	 */
	override fun invoke(o: Any?): Any? {
		return null
	}
}
