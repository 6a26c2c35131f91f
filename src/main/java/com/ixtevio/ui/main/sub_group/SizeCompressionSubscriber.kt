/*
 * Receives the result of a GiraffeCompressor run on inputFile and prints the timing and size
 * details. It then asks the media scanner to index a file so the activity gets that file's content
 * URI. On success the output file is scanned. On error the input file is scanned instead, so the
 * activity is handed a URI on both paths.
 */
package com.ixtevio.ui.main.sub_group

import android.media.MediaScannerConnection
import android.text.format.Formatter
import com.github.tcking.giraffecompressor.GiraffeCompressor
import java.io.File
import rx.Subscriber

class SizeCompressionSubscriber(val activity: SubGroupActivity,
                                private val inputFile: File) : Subscriber<GiraffeCompressor.Result>() {
    override fun onCompleted() {
        var info = "file start"
        println(info)
    }

    override fun onError(e: Throwable) {
        e.printStackTrace()
        var info = "file error" + e.message
        println(info)
        // Passing null for the MIME types lets the scanner infer each file's type from its
        // extension.
        MediaScannerConnection.scanFile(activity, arrayOf(inputFile.toString()),
                null, SizeSelectionErrorScanListener(this))
    }

    override fun onNext(result: GiraffeCompressor.Result) {
        var info = String.format("compress completed \ntake time:%s \nout put file:%s",
                result.costTime, result.output)
        // File lengths are read from disk when the message is built, and a file that does not
        // exist reports a length of 0.
        info += ("\ninput file size:" + Formatter.formatFileSize(activity.application, inputFile.length()))
        info += ("\nout file size:" + Formatter.formatFileSize(activity.application, File(result.output).length()))
        println(info)
        val file = File(result.output)
        MediaScannerConnection.scanFile(activity, arrayOf(file.toString()),
                null, SizeSelectionNextScanListener(this))
    }
}
