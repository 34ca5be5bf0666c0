/*
 * A function object that calls viewModel.retryLoad each time it is invoked.
 */
package com.teldera.app.ui.editor

internal class EditorScreenRetryLoadRef(private val viewModel: EditorViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.retryLoad()
    }
}
