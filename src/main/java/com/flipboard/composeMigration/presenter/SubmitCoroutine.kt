package com.flipboard.composeMigration.presenter

import kotlinx.coroutines.CoroutineScope
import androidx.compose.material.ModalBottomSheetState as u_2

/**
 * Suspending entry point that calls the submitter's e() once per invocation.
 */
internal class SubmitCoroutine(private val submitter: u_2) {
    suspend operator fun invoke(scope: CoroutineScope) {
        submitter.hide()
    }
}
