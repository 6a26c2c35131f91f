package com.ixtevio.utils

import android.content.Context
import android.net.Uri
import android.provider.MediaStore

/** Turns a shared item's URI into a file path: a file URI's own path, or the media provider's data column. */
object PathUtils {
    fun getPathFromUri(context: Context, uri: Uri): String? {
        if ("file" == uri.scheme) return uri.path
        context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { cursor ->
            val column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
            if (column >= 0 && cursor.moveToFirst()) return cursor.getString(column)
        }
        return null
    }
}
