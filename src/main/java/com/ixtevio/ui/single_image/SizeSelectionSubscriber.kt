/*
 * Receives the result of a GiraffeCompressor run and registers a file with the media scanner,
 * whose callback hands the content URI to the activity's loadedMediaCallback. On success the
 * compressed output file is scanned, after printing the time taken and the input and output sizes.
 * On error the original input file is scanned instead, so the activity still receives a URI for
 * media it can load.
 */
package com.ixtevio.ui.single_image

import android.media.MediaScannerConnection

import com.github.tcking.giraffecompressor.GiraffeCompressor

import java.io.File

import rx.Subscriber

class SizeSelectionSubscriber(private val activity: SingleImageTransferActivity, private val file: File, private val context: SingleImageTransferActivity, private val selectionCriteria: Int): Subscriber<GiraffeCompressor.Result>() {
    override fun onCompleted() {

        println("file start")
    }

    override fun onError(e: Throwable) {

        e.printStackTrace()
        println("file error" + e.message)
        MediaScannerConnection.scanFile(context, arrayOf(file.toString()), null, { _, uri -> activity.loadedMediaCallback(uri) })
    }

    override fun onNext(result: GiraffeCompressor.Result) {


        var logStr = "compress completed \ntake time:%s \nout put file:%s"
        logStr = String.format(logStr,
                result.costTime,
                result.output)
        logStr += ("\ninput file size:" + android.text.format.Formatter.formatFileSize(context, file.length()))
        logStr += ("\nout file size:" + android.text.format.Formatter.formatFileSize(context, File(result.output).length()))

        println(logStr)
        MediaScannerConnection.scanFile(context, arrayOf(File(result.output).toString()), null) { path, uri -> activity.loadedMediaCallback(uri) }

    }
}
