/*
 * Adds a view model to the fragment base: onViewCreated creates mViewModel and starts observing
 * before the parent runs initView and initData, so both can use it.
 */
package com.rs.systembattery.bulter.ui.base

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModel

abstract class XTBaseVMFragment<VM : ViewModel> : XTBaseFragment() {

    protected lateinit var mViewModel: VM

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mViewModel = initVM()
        startObserve()
        super.onViewCreated(view, savedInstanceState)
    }

    abstract fun initVM(): VM

    abstract fun startObserve()
}
