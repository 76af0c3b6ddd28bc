/*
 * Counts taps on a pointer input area and, after enough taps, clears the password fields and shows
 * the password dialog; all four values are shared MutableState objects, so the composable that
 * owns them sees each update.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

// Every fifth tap resets the counter and opens the password dialog
internal class DebugTapGesture(
    private val debugTapCount: MutableState<Int>,
    private val passwordInput: MutableState<String>,
    private val passwordError: MutableState<Boolean>,
    private val showPasswordDialog: MutableState<Boolean>
) {
    suspend fun PointerInputScope.invoke() {
        detectTapGestures {
            debugTapCount.value = debugTapCount.value + 1
            // Using >= rather than == still fires if the count already stood at five or more.
            if (debugTapCount.value >= 5) {
                debugTapCount.value = 0
                passwordInput.value = ""
                passwordError.value = false
                showPasswordDialog.value = true
            }
        }
    }
}
