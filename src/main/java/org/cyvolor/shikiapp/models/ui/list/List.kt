/*
 * Describes a list card: id, title, poster, score and an optional kind.
 */
package org.cyvolor.shikiapp.models.ui.list

data class Content(val id: Long, val title: String, val poster: String, val score: String, val kind: String? = null)

/** A dialog of the list (the other user, the last message) or a message (its author). */
data class Dialog(val userId: Long, val nickname: String, val avatar: String, val text: String)
