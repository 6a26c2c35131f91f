/*
 * Receives GiraffeCompressor results as an RxJava subscriber and, whichever way compression ends,
 * starts a media scan so the activity receives a Uri. On success the output file is scanned
 * through CompressNextScanListener; on failure the original file is scanned through
 * CompressErrorScanListener. Both listeners call the activity's loadedMediaCallback, and
 * onCompleted only logs.
 */
package com.ixtevio.ui.single_image

import android.media.MediaScannerConnection
import android.text.format.Formatter
import com.github.tcking.giraffecompressor.GiraffeCompressor
import java.io.File
import rx.Subscriber
import timber.log.Timber

class CompressionSubscriber constructor(
    internal val activity: SingleImageNewActivity, private val file: File,
    private val inputPath: String, private val outputPath: String
) : Subscriber<GiraffeCompressor.Result>() {

    override fun onCompleted() {
        Timber.i("selectionCriteri.giraffeCompressor.onCompleted():  file start")
    }

    override fun onError(e: Throwable) {
        Timber.e(e, "selectionCriteri.giraffeCompressor.onError():  Exception on file=%s, input=%s, output=%s", file, inputPath, outputPath)
        // The source file is scanned instead of an output, so the activity still gets a Uri, for
        // the uncompressed file.
        MediaScannerConnection.scanFile(activity, arrayOf(file.toString()), null, CompressErrorScanListener(this))
    }

    override fun onNext(result: GiraffeCompressor.Result) {
        val info = String.format("compress completed \ntake time:%s \nout put file:%s", result.costTime, result.output)
        val msg = info + "\ninput file size:" + Formatter.formatFileSize(activity, file.length())
        val f = File(result.output)
        Timber.i("selectionCriteri.giraffeCompressor.onNext():  %s", msg + "\nout file size:" + Formatter.formatFileSize(activity, f.length()))
        val nFile = File(result.output)
        MediaScannerConnection.scanFile(activity, arrayOf(nFile.toString()), null, CompressNextScanListener(this))
    }
}
