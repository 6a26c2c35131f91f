/*
 * Builds its list in code rather than from a layout, one row per ColorSchemeKey name, and checks
 * the current scheme. A tap sets that scheme and sends it to the server with the saved background
 * colour. It then signals open screens through updateColorSubject and closes.
 */
package com.ixtevio.ui.main_menu.Activity

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.ixtevio.kwiltkit.Helper.KeychainUtils
import com.ixtevio.kwiltkit.views.styles.ColorSchemeKey
import com.ixtevio.kwiltkit.views.styles.ColorSchemeManager
import com.ixtevio.sample.R

/**
 * Lists the theme colours; the one tapped becomes the current colour scheme (saved for the next
 * start) and the open screens are told to recolour.
 */
class ThemeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.theme_title)
        val keys = ColorSchemeKey.values()
        val list = ListView(this)
        list.choiceMode = ListView.CHOICE_MODE_SINGLE
        // Rows follow the order of values(), so a row's position indexes keys directly.
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, keys.map { it.name })
        list.setItemChecked(keys.indexOf(ColorSchemeManager.getCurrentScheme(this).key), true)
        list.setOnItemClickListener { _, _, position, _ ->
            ColorSchemeManager.setCurrentSchemeByKey(keys[position], this)
            // Both handlers are empty, so a failed save is ignored and the screen closes without
            // waiting. The background colour falls back to "white" when none is stored.
            StoreUserPreferences().execute(this, keys[position], KeychainUtils.getFromKeychain(this, "kwilt.preferences.background.color", "white")).subscribe({ }, { })
            // With ?., nothing is emitted when the subject is null; the scheme is still set and
            // saved.
            ColorSchemeManager.updateColorSubject?.onNext(true)
            finish()
        }
        setContentView(list)
    }
}
