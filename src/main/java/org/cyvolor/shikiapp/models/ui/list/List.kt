package org.cyvolor.shikiapp.models.ui.list

data class Content(val id: Long, val title: String, val poster: String, val score: String, val kind: String? = null)

/** A dialog in the list (the other user and the last message) or one message of a dialog (its author). */
data class Dialog(val userId: Long, val nickname: String, val avatar: String, val text: String)
