/*
 * Subscribes to a GiraffeCompressor result for a source file and asks the media scanner to index a
 * file, however the compression ends. onNext scans the compressed output and onError falls back to
 * scanning the original file. In both cases a listener forwards the resulting URI to runActivity,
 * while activity serves only as the Context for formatting and scanning.
 */
package com.ixtevio.ui.single_image

import android.media.MediaScannerConnection
import android.text.format.Formatter

import com.github.tcking.giraffecompressor.GiraffeCompressor

import java.io.File

import rx.Subscriber

class SizeSelectionPrintSubscriber(val runActivity: SingleImageActivity, private val file: File,
                                   private val activity: SingleImageActivity,
                                   private val selectionCriteria: Int) : Subscriber<GiraffeCompressor.Result>() {

    override fun onCompleted() {
        println("file start")
    }

    override fun onError(e: Throwable) {
        e.printStackTrace()
        println("file error" + e.message)
        MediaScannerConnection.scanFile(activity, arrayOf(file.toString()) , null,
                PrintFileScanListener(this))
    }

    override fun onNext(result: GiraffeCompressor.Result) {
        // Builds a report of the time taken, the output path and both file sizes, which is only
        // printed to standard output.
        var msg = String.format("compress completed \ntake time:%s \nout put file:%s", result.costTime, result.output)
        msg += "\ninput file size:" + Formatter.formatFileSize(activity, file.length())
        msg += "\nout file size:" + Formatter.formatFileSize(activity, File(result.output).length())

        println(msg)

        val printFile = File(result.output)

        MediaScannerConnection.scanFile(activity, arrayOf(printFile.toString()) , null,
                PrintOutputScanListener(this))
    }

}
