package com.ixtevio.ui.main

import com.ixtevio.kwiltkit.domain.PhotoStreamResourceProvider

/**
 * A photo-stream entry that gathers the sources in error under it; the home screen's badge counts
 * its children.
 */
open class ErrorItemViewItem(val children: List<PhotoStreamResourceProvider>)
