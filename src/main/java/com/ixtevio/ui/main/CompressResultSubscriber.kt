/*
 * Receives the outcome of a GiraffeCompressor run on one source file and hands the resulting media
 * to the activity. On success it logs the elapsed time and both file sizes, then has the media
 * scanner index the output file. On failure it logs the error and scans the original file instead.
 * In both paths the URI that the scan reports is passed to loadedMediaCallback.
 */
package com.ixtevio.ui.main

import android.media.MediaScannerConnection
import android.text.format.Formatter
import com.github.tcking.giraffecompressor.GiraffeCompressor
import java.io.File
import rx.Subscriber
import timber.log.Timber

class CompressResultSubscriber(private val activity: MainActivity, private val file: File) : Subscriber<GiraffeCompressor.Result>() {

    override fun onCompleted() {
        Timber.d("sizeSelectionDialog.GiraffeCompressor.create():  onCompleted()")
    }

    override fun onError(e: Throwable) {

        Timber.e(e, "sizeSelectionDialog.GiraffeCompressor.create():  Exception caught")
        // Scans the uncompressed source file, so the activity still gets a media URI when
        // compression fails.
        MediaScannerConnection.scanFile(activity, arrayOf(file.toString()), null) { path, uri -> activity.loadedMediaCallback(uri) }
    }

    override fun onNext(result: GiraffeCompressor.Result) {

        var finalResult = String.format("compress completed \ntake time:%s \nout put file:%s", result.costTime, result.output)
        finalResult += "\ninput file size:" + Formatter.formatFileSize(activity.application, file.length())
        finalResult += "\nout file size:" + Formatter.formatFileSize(activity.application,
                File(result.output).length())
        Timber.d("sizeSelectionDialog.GiraffeCompressor.create():  Giraffe result: %s", finalResult)
        val destination = File(result.output)


        MediaScannerConnection.scanFile(activity, arrayOf(destination.toString()), null) { path, uri ->
            activity.loadedMediaCallback(uri)
        }
    }
}
