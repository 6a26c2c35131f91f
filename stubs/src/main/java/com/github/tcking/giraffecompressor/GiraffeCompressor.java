/*
 * Stand-in for GiraffeCompressor (com.github.tcking:giraffecompressor), which no registry here serves.
 * The real one re-encodes a video with MediaCodec, which the JVM host lacks; this one writes the
 * input to the output unchanged and reports the output path and the time taken.
 */
package com.github.tcking.giraffecompressor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import rx.Observable;
import rx.schedulers.Schedulers;

public class GiraffeCompressor {
    /** What a compression produced. */
    public static class Result {
        private final String output;
        private final long costTime;

        Result(String output, long costTime) {
            this.output = output;
            this.costTime = costTime;
        }

        public String getOutput() {
            return output;
        }

        public long getCostTime() {
            return costTime;
        }
    }

    private String input;
    private String output;
    private int bitRate;
    private float resizeFactor = 1f;

    public static GiraffeCompressor create() {
        return new GiraffeCompressor();
    }

    public GiraffeCompressor input(String input) {
        this.input = input;
        return this;
    }

    public GiraffeCompressor output(String output) {
        this.output = output;
        return this;
    }

    public GiraffeCompressor bitRate(int bitRate) {
        this.bitRate = bitRate;
        return this;
    }

    public GiraffeCompressor resizeFactor(float resizeFactor) {
        this.resizeFactor = resizeFactor;
        return this;
    }

    /** Runs the compression on a background thread when subscribed. */
    public Observable<Result> ready() {
        return Observable.fromCallable(() -> {
            long start = System.currentTimeMillis();
            File out = new File(output);
            if (out.getParentFile() != null) {
                out.getParentFile().mkdirs();
            }
            try {
                Files.copy(new File(input).toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new IllegalStateException("can't compress " + input, e);
            }
            return new Result(output, System.currentTimeMillis() - start);
        }).subscribeOn(Schedulers.io());
    }
}
