/*
 * Saves objects to single files as UTF-8 JSON and reads them back, using one shared Gson instance
 * for both directions. A read pulls the whole file into a byte array sized from the file length,
 * decodes it, and deserializes it by Class or by reflective Type. A missing or unreadable file is
 * logged and yields null. A write either serializes the object first or takes an already
 * serialized string, then replaces the file's contents and reports success as a boolean.
 */
package com.ixtevio.kwiltkit.persistence;

import com.google.gson.Gson;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;

import timber.log.Timber;

/**
 * Utils for caching to disk.
 */
public class CacheUtils {

    public static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * One static instance serves every read and write, so all cached files share the same default
     * Gson field naming and settings.
     */
    public static final Gson GSON = new Gson();

    /**
     * Returns null when the file is missing or cannot be read. Malformed JSON is not caught here:
     * Gson's JsonSyntaxException is unchecked and reaches the caller.
     */
    public static <T> T readCache(File file, Class<T> clazz) {
        DataInputStream is = null;
        T result = null;
        try {
            is = new DataInputStream(new FileInputStream(file));
            // The buffer size comes from the length taken before reading. If the file is shorter
            // by then, readFully throws EOFException, an IOException, which is logged, and the
            // method returns null.
            byte[] buffer = new byte[(int) file.length()];
            is.readFully(buffer);
            final String json = new String(buffer, DEFAULT_CHARSET);
            result = deserialize(json, clazz);
        } catch (FileNotFoundException e) {
            Timber.e(e, "Disk cache does not exist: %s", file.getName());
        } catch (IOException e) {
            Timber.e(e, "Failed to read object from disk cache: %s", file.getName());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignore) {
                }
            }
        }
        return result;
    }

    /**
     * Taking a Type lets callers pass generic types such as a TypeToken's type for a List of
     * objects, which a Class cannot express. The read path is the same as the Class overload.
     */
    public static <T> T readCache(File file, Type type) {
        DataInputStream is = null;
        T result = null;
        try {
            is = new DataInputStream(new FileInputStream(file));
            byte[] buffer = new byte[(int) file.length()];
            is.readFully(buffer);
            final String json = new String(buffer, DEFAULT_CHARSET);
            result = GSON.fromJson(json, type);
        } catch (FileNotFoundException e) {
            Timber.e(e, "Disk cache does not exist: %s", file.getName());
        } catch (IOException e) {
            Timber.e(e, "Failed to read object from disk cache: %s", file.getName());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignore) {
                }
            }
        }
        return result;
    }

    /**
     * FileOutputStream opens without append, so an existing file is truncated and replaced.
     * Returns false only when an IOException occurs.
     */
    public static boolean writeCache(Object object, File file) {
        OutputStreamWriter os = null;
        boolean result = false;
        try {
            os = new OutputStreamWriter(new FileOutputStream(file), DEFAULT_CHARSET);
            os.write(serialize(object));
            os.flush();
            result = true;
        } catch (IOException e) {
            Timber.e(e, "Failed to write object to disk cache: %s", file.getName());
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignore) {
                }
            }
        }
        return result;
    }

    /**
     * Writes the string as given, for callers that already produced JSON through serialize and
     * want to avoid serializing twice.
     */
    public static boolean writeSerializedCache(String object, File file) {
        OutputStreamWriter os = null;
        boolean result = false;
        try {
            os = new OutputStreamWriter(new FileOutputStream(file), DEFAULT_CHARSET);
            os.write(object);
            os.flush();
            result = true;
        } catch (IOException e) {
            Timber.e(e, "Failed to write object to disk cache: %s", file.getName());
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignore) {
                }
            }
        }
        return result;
    }


    /**
     * Returns false when the file does not exist or cannot be removed.
     */
    public static boolean deleteCache(File file) {
        return file.delete();
    }

    public static String serialize(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T deserialize(String serialized, Class<T> clazz) {
        return GSON.fromJson(serialized, clazz);
    }
}
