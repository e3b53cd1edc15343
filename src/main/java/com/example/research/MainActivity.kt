package com.example.research

import android.app.Activity

/** The app's main Activity; MultiLambda.java case 23 makes its view model. */
class MainActivity : Activity() {
    companion object {
        @JvmField
        var INIT_FLAG = 0
    }
}
