/*
 * Registers the Koin definitions: DataSource and both repositories as shared single instances, and
 * the two view models through viewModel definitions. Each get() resolves a constructor argument by
 * type from the loaded modules.
 */
package com.rs.systembattery.bulter.app

import com.rs.systembattery.bulter.repository.DataSource
import com.rs.systembattery.bulter.repository.FeedbackRepository
import com.rs.systembattery.bulter.repository.MainRepository
import com.rs.systembattery.bulter.vm.FeedbackViewModel
import com.rs.systembattery.bulter.vm.MainViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

private val viewModelModule = module {
    viewModel { FeedbackViewModel(get()) }
    viewModel { MainViewModel(get()) }
}

private val singletonModule = module {
    single { DataSource() }

    single { FeedbackRepository(get()) }
    single { MainRepository(get()) }
}

val modules = listOf(viewModelModule, singletonModule)
