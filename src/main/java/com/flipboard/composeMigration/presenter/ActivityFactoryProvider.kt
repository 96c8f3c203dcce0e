/*
 * Lazily supplies the activity's default ViewModelProvider.Factory, reading it from the activity
 * at each invoke rather than at construction.
 */
package com.flipboard.composeMigration.presenter

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class ActivityFactoryProvider(private val activity: ComponentActivity) : Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
