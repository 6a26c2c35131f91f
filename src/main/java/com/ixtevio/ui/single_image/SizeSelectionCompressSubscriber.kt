/*
 * Receives the result of a GiraffeCompressor run and hands files to the Android media scanner,
 * passing itself to the scan listeners. A successful result scans the compressed output file. An
 * error scans the original input file instead.
 */
package com.ixtevio.ui.single_image

import android.media.MediaScannerConnection
import android.text.format.Formatter

import com.github.tcking.giraffecompressor.GiraffeCompressor

import java.io.File

import rx.Subscriber

import timber.log.Timber

class SizeSelectionCompressSubscriber(val runActivity: SingleImageTransferActivity, val file: File, internal val activity: SingleImageTransferActivity, private val selectionCriteria: Int) : Subscriber<GiraffeCompressor.Result>() {
    override fun onCompleted() {
        Timber.d("file start")
    }

    override fun onError(e: Throwable) {
        e.printStackTrace()
        Timber.e(e)
        // The input file is scanned even though compression failed, so the failure path still ends
        // in a media scan.
        MediaScannerConnection.scanFile(activity, arrayOf(file.toString()), null, SelectionFileScanListener(this))
    }

    override fun onNext(s: GiraffeCompressor.Result) {
        // Builds a report of elapsed time, output path, and input and output sizes, then prints it
        // to standard output.
        val msg = String.format("compress completed \ntake time:%s \nout put file:%s", s.costTime, s.output)
        val msg2 = msg + "\ninput file size:" + Formatter.formatFileSize(activity, file.length())
        val msg3 = msg2 + "\nout file size:" + Formatter.formatFileSize(activity, File(s.output).length())
        println(msg3)
        val outputFile = File(s.output)
        MediaScannerConnection.scanFile(activity, arrayOf(outputFile.toString()), null, SelectionOutputScanListener(this))
    }
}
