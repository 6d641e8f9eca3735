package com.altero.pugpigbolt.io;

import android.net.Uri;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;

/**
 * Downloaded files, one per URL, in a folder of their own.
 */
public class DiskCache {
    private final File folder;

    public DiskCache(File folder) {
        this.folder = folder;
        folder.mkdirs();
    }

    public File fileFor(String url) {
        return new File(folder, Uri.encode(url));
    }

    /**
     * Removes the oldest files first until the cache holds at most maxSize bytes. The files of the
     * URLs in keep stay.
     */
    public synchronized void reduceCacheSizeByRemovingOldestItems(long maxSize, Set<String> keep) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        for (File file : files) {
            if (size <= maxSize) {
                break;
            }
            long length = file.length();
            if (!keep.contains(Uri.decode(file.getName())) && file.delete()) {
                size -= length;
            }
        }
    }
}
