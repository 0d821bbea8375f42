/*
 * Lets the presenter show toasts and reach the hosting Activity.
 */
package com.mivenex.switchpro.ui.main

import android.app.Activity

interface MainView {
    fun showToast(content: String)
    fun getContext(): Activity
}
