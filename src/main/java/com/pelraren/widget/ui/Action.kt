package com.pelraren.widget.ui

import com.pelraren.resources.R

/**
 * An action's id is also the string resource shown as its button text; the empty one has no
 * text and hides its button.
 */
class Action(val id: Int) {
    companion object {
        val ACTION_ID_CANCEL = R.string.cancel
        val ACTION_ID_OK = R.string.accept
        val ACTION_ID_EMPTY = -250
    }
}
