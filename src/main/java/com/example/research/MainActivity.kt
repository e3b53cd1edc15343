/*
 * Builds the activity's MainViewModel with a factory of one initializer, passing the launch
 * intent's extras as creation extras, and then starts it in onCreate. The activity keeps its own
 * ViewModelStore and clears it in onDestroy, so the model lives only as long as this activity
 * instance.
 */
package com.example.research

import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import unnamed.DEFAULT_ARGS_KEY
import unnamed.MainViewModel
import unnamed.MultiLambda

/** The app's main Activity: makes its view model through MultiLambda.java case 23 and sets it going. */
class MainActivity : Activity() {
    /**
     * The store belongs to this activity object, so an activity that is recreated builds a fresh
     * view model.
     */
    private val viewModelStore = ViewModelStore()
    lateinit var viewModel: MainViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val factory = viewModelFactory { initializer { MultiLambda(this@MainActivity, application, 23).invoke(this) as MainViewModel } }
        // When the intent has no extras, the extras stay empty and DEFAULT_ARGS_KEY is never set.
        val extras = MutableCreationExtras().apply { intent.extras?.let { set(DEFAULT_ARGS_KEY, it) } }
        viewModel = ViewModelProvider.create(viewModelStore, factory, extras)[MainViewModel::class]
        viewModel.start()
    }

    override fun onDestroy() {
        // Clearing the store calls onCleared on the stored model before the activity goes away.
        viewModelStore.clear()
        super.onDestroy()
    }
}
