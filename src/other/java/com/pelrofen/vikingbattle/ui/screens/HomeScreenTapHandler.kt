/*
 * Reacts to taps on the home screen through four MutableState holders passed in by the caller,
 * whose changes drive the password dialog's visibility, input and error display.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class HomeScreenTapHandler(
    private val debugTapCount: MutableState<Int>,
    private val passwordInput: MutableState<String>,
    private val passwordError: MutableState<Boolean>,
    private val showPasswordDialog: MutableState<Boolean>
) : PointerInputEventHandler {
    // Every fifth tap resets the counter and opens a fresh password dialog.
    override suspend fun PointerInputScope.invoke() {
        // Only taps that detectTapGestures recognises reach onTap, so drags and other pointer
        // input leave the count unchanged.
        detectTapGestures(
            onTap = {
                debugTapCount.value += 1
                if (debugTapCount.value >= 5) {
                    // The count lives outside this handler, so taps below five carry over between
                    // calls, and this reset makes the next dialog need five more.
                    debugTapCount.value = 0
                    passwordInput.value = ""
                    passwordError.value = false
                    showPasswordDialog.value = true
                }
            }
        )
    }
}
