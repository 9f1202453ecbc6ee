@file:JvmName("TextFieldValues")

package app.remote.ui

import androidx.compose.ui.text.input.TextFieldValue

// Java callers cannot reach TextFieldValue's composition or copy (value-class names are mangled).

fun hasComposition(value: TextFieldValue): Boolean = value.composition != null

fun withoutComposition(value: TextFieldValue): TextFieldValue = value.copy(composition = null)
