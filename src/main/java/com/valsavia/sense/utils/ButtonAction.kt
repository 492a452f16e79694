package com.valsavia.sense.utils

/**
 * What a Dialog's main button does besides closing the dialog.
 */
enum class ButtonAction {
    PLAY_STORE
}
