/*
 * Lists the tutorials from a string array resource in a RecyclerView. Taps come back through the
 * ItemClick callback handed to TutorialAdapter: the first row opens the in-app TutorialActivity,
 * and the second opens a support page in a browser.
 */
package com.ixtevio.ui.main_menu.Activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixtevio.sample.R
import com.ixtevio.ui.main_menu.Adapter.ItemClick
import com.ixtevio.ui.main_menu.Adapter.TutorialAdapter

import kotlinx.android.synthetic.main.activity_tutorial_list.*

class TutorialListActivity : AppCompatActivity(), ItemClick {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorial_list)
        initViews()
    }

    // This must run after setContentView, because toolbar and recyclerView are synthetic lookups
    // into that layout.
    private fun initViews() {
        (toolbar as Toolbar).setBackgroundResource(R.color.color_bg_toolbar)
        setSupportActionBar(toolbar as Toolbar)
        val context: Context = this
        val mLayoutManager: RecyclerView.LayoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = mLayoutManager
        // The divider takes the layout manager's orientation, which is vertical by default for
        // LinearLayoutManager, so lines separate the rows.
        recyclerView.addItemDecoration(
            DividerItemDecoration(
                recyclerView.context,
                (mLayoutManager as LinearLayoutManager).orientation
            )
        )
        val dataList = resources.getStringArray(R.array.tutorials)
        val adapter = TutorialAdapter(context, dataList, this)
        recyclerView.adapter = adapter
    }

    override fun onItemClick(position: Int) {
        // Positions other than 0 and 1 do nothing.
        when (position) {
            0 -> {
                startActivity(Intent(this, TutorialActivity::class.java))
            }
            1 -> {
                goBrowser("https://support.vendor.example/hc/en-us/articles/360023934172-Watch-our-video-tutorials")
            }
        }
    }

    // The system picks whichever installed app handles the URL.
    private fun goBrowser(url: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        startActivity(intent)
    }
}
