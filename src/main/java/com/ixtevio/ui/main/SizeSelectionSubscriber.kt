/*
 * Receives the outcome of a GiraffeCompressor job started for MainActivity and logs it. On success
 * it logs the elapsed time and the input and output sizes, then asks the media scanner to index
 * the output file. On error it logs the exception and scans the original input file instead. Each
 * scan reports back through a listener that is given this subscriber.
 */
package com.ixtevio.ui.main

import android.media.MediaScannerConnection
import android.text.format.Formatter

import com.github.tcking.giraffecompressor.GiraffeCompressor

import java.io.File

import rx.Subscriber

import timber.log.Timber

class SizeSelectionSubscriber(internal val activity: MainActivity, private val file: File) : Subscriber<GiraffeCompressor.Result>() {

    override fun onCompleted() {
        Timber.d("sizeSelectionDialog.GiraffeCompressor.replace():  onCompleted()")
    }

    override fun onError(e: Throwable) {
        Timber.e(e, "sizeSelectionDialog.GiraffeCompressor.replace():  Exception caught")
        MediaScannerConnection.scanFile(activity, arrayOf(file.toString()), null, ErrorScanCompletedListener(this))
    }

    override fun onNext(it: GiraffeCompressor.Result) {
        // The summary string is built only for the debug log, and nothing else reads it.
        var result = String.format("compress completed \ntake time:%s \nout put file:%s",
                it.costTime,
                it.output)
        // Formatter.formatFileSize renders the byte count in human-readable units.
        result += "\ninput file size:" + Formatter.formatFileSize(activity.application, file.length())

        Timber.d("sizeSelectionDialog.GiraffeCompressor.replace():  Giraffe result: %s", (result + "\nout file size:" + Formatter.formatFileSize(activity.application, File(it.output).length())))
        val outputFile = File(it.output)
        MediaScannerConnection.scanFile(activity, arrayOf(outputFile.toString()), null, ResultScanCompletedListener(this))
    }
}
