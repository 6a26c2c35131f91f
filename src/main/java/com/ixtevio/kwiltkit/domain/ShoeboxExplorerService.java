/*
 * Wraps shoebox browsing requests (partitions and folder listings) and file downloads (thumbnail
 * and source) as Observables that run on io and deliver on the main thread. Downloads check a
 * local cache at filesDir/thumb or filesDir/origin, then the item id, then the file name. A cached
 * file is emitted directly; otherwise the request's body is streamed to that path by saveFile and
 * the saved File is emitted. resolveChild checks every cache path, rejecting any name that would
 * land outside its parent directory.
 */
package com.ixtevio.kwiltkit.domain;

import android.content.Context;

import com.ixtevio.kwiltkit.kwiltserver.providers.StorageProviderSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import rx.Emitter;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ShoeboxExplorerService {
    /**
     * Sent as the limit argument of every folder listing, so one request asks for up to 1,000,000
     * entries.
     */
    public static final int ITEM_LIMIT = 1000000;

    /**
     * Relays partition listings for the session. Unlike the config service, errors are forwarded
     * without logging.
     */
    public Observable<ShoeboxExplorerResponse> getShoeboxPartitions(final StorageProviderSession shoeboxSession) {
        return Observable.create(new Action1<Emitter<ShoeboxExplorerResponse>>() {
            @Override
            public void call(Emitter<ShoeboxExplorerResponse> subscriber) {
                try {
                    new GetShoeboxPartitions().execute(shoeboxSession)
                            .subscribe(new Action1<ShoeboxExplorerResponse>() {
                                @Override
                                public void call(ShoeboxExplorerResponse shoeboxExplorerResponse) {
                                    subscriber.onNext(shoeboxExplorerResponse);
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    subscriber.onError(throwable);
                                }
                            });
                    subscriber.onCompleted();
                } catch(Exception e) {
                    subscriber.onError(e);
                }
            }
        }, Emitter.BackpressureMode.BUFFER).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Same as the single-argument overload, but also passes the type string through to
     * GetShoeboxPartitions.
     */
    public Observable<ShoeboxExplorerResponse> getShoeboxPartitions(final StorageProviderSession shoeboxSession, final String type) {
        return Observable.create(new Action1<Emitter<ShoeboxExplorerResponse>>() {
            @Override
            public void call(Emitter<ShoeboxExplorerResponse> subscriber) {
                try {
                    new GetShoeboxPartitions().execute(shoeboxSession,type)
                            .subscribe(new Action1<ShoeboxExplorerResponse>() {
                                @Override
                                public void call(ShoeboxExplorerResponse shoeboxExplorerResponse) {
                                    subscriber.onNext(shoeboxExplorerResponse);
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    subscriber.onError(throwable);
                                }
                            });
                    subscriber.onCompleted();
                } catch(Exception e) {
                    subscriber.onError(e);
                }
            }
        }, Emitter.BackpressureMode.BUFFER).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Unlike the other methods here, completion comes from the inner observable's completion
     * callback. The outer stream therefore finishes only when the listing request itself
     * completes.
     */
    public Observable<ShoeboxExplorerResponse> getShoeboxFolderFiles(final String folderId, final StorageProviderSession shoeboxSession) {
        return Observable.create(new Action1<Emitter<ShoeboxExplorerResponse>>() {
            @Override
            public void call(Emitter<ShoeboxExplorerResponse> subscriber) {
                try {
                    new GetShoeboxFolderFiles().execute(folderId, shoeboxSession, ITEM_LIMIT)
                            .subscribe(new Action1<ShoeboxExplorerResponse>() {
                                @Override
                                public void call(ShoeboxExplorerResponse shoeboxExplorerResponse) {
                                    subscriber.onNext(shoeboxExplorerResponse);
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    subscriber.onError(throwable);
                                }
                            }, new Action0() {
                                @Override
                                public void call() {
                                    subscriber.onCompleted();
                                }
                            });
                } catch(Exception e) {
                    subscriber.onError(e);
                }
            }
        }, Emitter.BackpressureMode.BUFFER).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Emits a thumbnail File from the cache or after downloading it. The emitted File can be null
     * when saveFile fails, because saveFile reports failure by returning null rather than
     * throwing.
     */
    public Observable<File> getShoeboxFileThumbnail(final Context context, final ShoeboxFileData item,
                                              final StorageProviderSession shoeboxSession) {
        return Observable.create(new Action1<Emitter<File>>() {
            @Override
            public void call(Emitter<File> subscriber) {
                try {
                    System.out.println("item came to download "+item.getName());

                    // An item name or id that resolves outside the cache makes getLocalFile throw
                    // IllegalArgumentException. The outer catch turns that into onError.
                    File preLoadedFile = getLocalFile(context, item, true);
                    if(preLoadedFile.exists()) {
                        subscriber.onNext(preLoadedFile);
                    } else {
                        new GetShoeboxFileThumbnail().execute(context, item.getId(), shoeboxSession)
                                .subscribe(new Action1<ResponseBody>() {
                                    @Override
                                    public void call(ResponseBody responseBody) {
                                        try {
                                            // saveFile closes the body's stream in its finally
                                            // block, so this callback does not close it.
                                            File saved = saveFile(context, item, responseBody.byteStream(), true);
                                            subscriber.onNext(saved);
                                        } catch(Exception e) {
                                            System.out.println("exception"+e.getMessage());
                                            subscriber.onError(e);
                                        }
                                    }
                                }, new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        System.out.println("exception"+throwable.getMessage());
                                        throwable.printStackTrace();
                                        subscriber.onError(throwable);
                                    }
                                });
                    }

                    subscriber.onCompleted();
                } catch(Exception e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                }
            }
        }, Emitter.BackpressureMode.BUFFER).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Same flow as getShoeboxFileThumbnail, but uses the origin directory and keeps the full item
     * name as the file name.
     */
    public Observable<File> getShoeboxFileSource(final Context context, final ShoeboxFileData item,
                                                 final StorageProviderSession shoeboxSession) {
        return Observable.create(new Action1<Emitter<File>>() {
            @Override
            public void call(Emitter<File> subscriber) {
                try {
                    File preLoadedFile = getLocalFile(context, item, false);
                    if(preLoadedFile.exists()) {
                        subscriber.onNext(preLoadedFile);
                    } else {
                        new GetShoeboxFileSource().execute(context, item.getId(), shoeboxSession)
                                .subscribe(new Action1<ResponseBody>() {
                                    @Override
                                    public void call(ResponseBody responseBody) {
                                        try {
                                            File saved = saveFile(context, item, responseBody.byteStream(), false);
                                            subscriber.onNext(saved);
                                        } catch(Exception e) {
                                            subscriber.onError(e);
                                        }
                                    }
                                }, new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        subscriber.onError(throwable);
                                    }
                                });
                    }

                    subscriber.onCompleted();
                } catch(Exception e) {
                    subscriber.onError(e);
                }
            }
        }, Emitter.BackpressureMode.BUFFER).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Builds the cache path without creating anything. For example, with id 42, name "IMG_1.JPG"
     * and thumbnail true, the result is filesDir/thumb/42/IMG_1.
     */
    private File getLocalFile(Context context, ShoeboxFileData item, boolean thumbnail) {
        String parentPath = getParentPath(context, thumbnail);
        File localCache = resolveChild(new File(parentPath), String.valueOf(item.getId()));
        return resolveChild(localCache, getFileName(item.getName(), thumbnail));
    }

    /**
     * Canonical paths resolve "..", "." and symlinks before comparison. A child such as "../x"
     * therefore fails and throws IllegalArgumentException. An empty or "." child resolves to the
     * parent itself and is accepted.
     */
    private File resolveChild(File parent, String child) {
        File file = new File(parent, child);
        try {
            String base = parent.getCanonicalPath();
            String target = file.getCanonicalPath();
            // Appending the separator stops a sibling such as ".../thumb2" from passing as being
            // inside ".../thumb".
            if (target.equals(base) || target.startsWith(base + File.separator))
                return file;
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot resolve " + child, e);
        }
        throw new IllegalArgumentException("Path outside " + parent.getPath() + ": " + child);
    }

    /**
     * Writes the stream to the same path getLocalFile computes, so a later call finds it as a
     * cache hit. Returns null on any failure instead of throwing.
     */
    private File saveFile(Context context, ShoeboxFileData item, InputStream inputStream, boolean thumbnail) {
        try {
            if(item.getName().equalsIgnoreCase("IMG_0239.MOV.b.JPG"))
                 System.out.println("file came to dowload");
            System.out.println("file succesfully downloaded"+item.getName());
            String parentPath = getParentPath(context, thumbnail);
            File parent = new File(parentPath);
            // mkdir creates only one level. This works because getFilesDir() already exists and
            // each call adds just thumb or origin, then the id.
            if(!parent.exists()) {
                parent.mkdir();
            }
            File localCache = resolveChild(parent, String.valueOf(item.getId()));
            if (!localCache.exists())
                localCache.mkdir();
            File saved = resolveChild(localCache, getFileName(item.getName(), thumbnail));
            // An existing file is kept as is and returned. The stream is not read, but it is still
            // closed in the finally block.
            if (!saved.exists()) {
                OutputStream out = null;
                try {
                    byte[] buffer = new byte[4096];
                    out = new FileOutputStream(saved);
                    int bytesRead;
                    // Copies in 4096-byte chunks until read returns -1. Only bytesRead bytes of
                    // each chunk are written.
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        out.write(buffer, 0, bytesRead);
                    }
                    out.flush();
                } catch (Exception e) {
                    // a failed copy removes the partial file and hands back null
                    saved.delete();
                    return null;
                } finally {
                    // Runs even after the early return null, so both streams are closed on success
                    // and on failure.
                    if(inputStream != null)
                        inputStream.close();
                    if(out != null)
                        out.close();
                }
            }
            return saved;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * For thumbnails, the name is cut at the first dot: "IMG_0239.MOV.b.JPG" becomes "IMG_0239". A
     * name without dots is kept whole. A name starting with a dot yields "", which resolveChild
     * resolves to the item directory itself. A name made only of dots makes split return an empty
     * array, and the catch returns the whole name.
     */
    private String getFileName(String itemName, boolean thumbnail) {
        try {
            return thumbnail? itemName.split(Pattern.quote("."))[0]:itemName;
        } catch(Exception e) {
            return itemName;
        }
    }

    /**
     * Uses "thumb" for thumbnails and "origin" for source files, so both copies of one item can
     * sit under the same id.
     */
    private String getParentPath(Context context, boolean thumbnail) {
        return context.getFilesDir()+File.separator+(thumbnail?"thumb":"origin");
    }
}
