package com.ixtevio.ui.main_menu.Activity

import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.ixtevio.sample.R

/**
 * The tutorial page: a short guide to the home screen, the selection actions and the menu. Opened
 * once after the first login and from the tutorial list; Done closes it.
 */
class TutorialActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorial)
        findViewById<Button>(R.id.tutorial_done).setOnClickListener { finish() }
    }
}
