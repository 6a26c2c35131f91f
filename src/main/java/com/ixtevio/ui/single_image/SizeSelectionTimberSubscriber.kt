/*
 * Subscribes to a GiraffeCompressor result and has the media scanner index either the compressed
 * output (onNext) or, on error, the original file. The scanned URI is handed to runActivity
 * through the Timber scan listeners, and activity serves as the Context for formatting and
 * scanning. Errors and completion go to Timber.
 */
package com.ixtevio.ui.single_image

import android.media.MediaScannerConnection
import android.text.format.Formatter

import com.github.tcking.giraffecompressor.GiraffeCompressor

import java.io.File

import rx.Subscriber

import timber.log.Timber

class SizeSelectionTimberSubscriber(val runActivity: SingleImageActivity, private val file: File,
                                    private val activity: SingleImageActivity,
                                    private val selectionCriteria: Int) : Subscriber<GiraffeCompressor.Result>() {

    override fun onCompleted() {
        Timber.d("file start")
    }

    override fun onError(e: Throwable) {
        e.printStackTrace()
        Timber.e(e)
        MediaScannerConnection.scanFile(activity, arrayOf(file.toString()) , null,
                TimberFileScanListener(this))
    }

    override fun onNext(result: GiraffeCompressor.Result) {
        // Builds a report of the time taken, the output path and the input and output sizes;
        // unlike the error path, it is written with println rather than Timber.
        var msg = String.format("compress completed \ntake time:%s \nout put file:%s", result.costTime, result.output)
        msg += "\ninput file size:" + Formatter.formatFileSize(activity, file.length())
        msg += "\nout file size:" + Formatter.formatFileSize(activity, File(result.output).length())

        println(msg)

        val printFile = File(result.output)

        MediaScannerConnection.scanFile(activity, arrayOf(printFile.toString()) , null,
                TimberOutputScanListener(this))
    }

}
