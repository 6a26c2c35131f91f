/*
 * Receives the outcome of a GiraffeCompressor run and hands the resulting media back to the
 * activity. onNext logs the time taken and the input and output sizes, then asks the media scanner
 * to index the output file. onError logs the failure and scans the original input file instead.
 * Either scan ends in a listener that passes the scanned Uri to activity.loadedMediaCallback.
 */
package com.ixtevio.ui.main.sub_group

import android.content.Context
import android.media.MediaScannerConnection
import android.text.format.Formatter

import com.github.tcking.giraffecompressor.GiraffeCompressor

import java.io.File

import rx.Subscriber

class CompressionSubscriber internal constructor(
        internal val activity: SubGroupNewActivity, private val file: File
) : Subscriber<GiraffeCompressor.Result>() {

    /**
     * Only prints a log line; the completion signal starts no further work.
     */
    override fun onCompleted() {
        println("file start")
    }

    override fun onError(e: Throwable) {
        e.printStackTrace()
        println("file error" + e.message)
        MediaScannerConnection.scanFile(
                activity,
                arrayOf(file.toString()),
                null,
                ErrorScanCompletedListener(this))
    }

    override fun onNext(result: GiraffeCompressor.Result) {
        var message = String.format(
                "compress completed \ntake time:%s \nout put file:%s",
                result.costTime,
                result.output)

        message += ("\ninput file size:" + Formatter.formatFileSize(activity.application, file.length()))
        message += ("\nout file size:" + Formatter.formatFileSize(activity.application,
                File(result.output).length()))
        println(message)
        MediaScannerConnection.scanFile(
                activity,
                arrayOf(File(result.output).toString()),
                null,
                ResultScanCompletedListener(this))
    }
}
