/*
 * A function object that passes each edited text string to viewModel.onTextChange.
 */
package com.teldera.app.ui.editor

internal class EditorScreenTextChangeRef(private val viewModel: EditorViewModel) : (String) -> Unit {
    override fun invoke(text: String) {
        viewModel.onTextChange(text)
    }
}
