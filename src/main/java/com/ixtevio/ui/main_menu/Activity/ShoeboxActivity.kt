/*
 * Builds the device list in code. It resolves each stored storage device id to a MediaSource and
 * keeps only the shoeboxes.
 */
package com.ixtevio.ui.main_menu.Activity

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSync
import com.ixtevio.sample.R

/**
 * The user's devices, with their state; tapping one opens its settings (MediaDeviceSettingsActivity).
 */
class ShoeboxActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.my_devices_title)
        // Ids with no MediaSource are dropped by mapNotNull, and sources that are not shoeboxes
        // are dropped by the filter.
        val devices = RemoteDataSync.getInstance().storageDevice
            .mapNotNull { RemoteDataSource.getInstance().getMediaSourceById(it) }
            .filter { it.isShoebox }
        val list = ListView(this)
        // The labels are mapped from the same devices list in the same order, so a row's position
        // indexes straight into devices.
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
            devices.map { "${it.friendlyName} (${it.state})" })
        list.setOnItemClickListener { _, _, position, _ ->
            val intent = Intent(this, MediaDeviceSettingsActivity::class.java)
            // The chosen MediaSource object itself is put in the extra.
            intent.putExtra("mediaSource", devices[position])
            startActivity(intent)
        }
        setContentView(list)
    }
}
