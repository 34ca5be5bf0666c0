/*
 * A suspend function object that calls viewModel.reloadFromDiskIfChanged on each invocation.
 */
package com.teldera.app.ui.editor

internal class EditorScreenReloadEffect(private val viewModel: EditorViewModel) : suspend () -> Unit {
    override suspend fun invoke() {
        viewModel.reloadFromDiskIfChanged()
    }
}
