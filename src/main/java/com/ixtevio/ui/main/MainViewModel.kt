/*
 * A view model with no members beyond what BaseViewModel supplies.
 */
package com.ixtevio.ui.main

import com.ixtevio.ui.base.BaseViewModel

class MainViewModel() : BaseViewModel()
