/*
 * Shows the hearts layout and nothing more; unlike Fresh, it sets no theme before super.onCreate.
 */
package com.weltafen.minimal.Xtras

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.weltafen.minimal.R

class Hearts : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hearts)
    }
}
