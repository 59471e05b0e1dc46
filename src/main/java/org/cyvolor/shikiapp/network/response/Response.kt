/*
 * Response is the three-way result of a load: Success with data, Error with the failure, or
 * Loading. AsyncData is a two-way flag for one field that loads on its own.
 */
package org.cyvolor.shikiapp.network.response

sealed interface Response<out T, out E> {
    data class Success<T>(val data: T) : Response<T, Nothing>
    data class Error<E>(val e: E) : Response<Nothing, E>
    data object Loading : Response<Nothing, Nothing>
}

sealed interface AsyncData<out T> {
    data object Loading : AsyncData<Nothing>
    data class Success<T>(val data: T) : AsyncData<T>

    /**
     * Gives the data, or null while loading.
     */
    val value: T? get() = (this as? Success)?.data
}
