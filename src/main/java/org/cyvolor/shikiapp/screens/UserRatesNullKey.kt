package org.cyvolor.shikiapp.screens

/** Тип содержимого по умолчанию для чипов сортировки — всегда null. */
internal object UserRatesNullKey : (Any?) -> Void? {
	/**
	 * Ignores its argument, so every chip gets the same null content type.
	 */
	override fun invoke(o: Any?): Void? {
		return null
	}
}
