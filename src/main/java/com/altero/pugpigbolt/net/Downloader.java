/*
 * Downloads a URL over HTTP into the DiskCache file that cache.fileFor names for it, so later
 * reads of the same URL find it without the network.
 */
package com.altero.pugpigbolt.net;

import com.altero.pugpigbolt.io.DiskCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Downloads files into the cache.
 */
public class Downloader {
    private final DiskCache cache;

    public Downloader(DiskCache cache) {
        this.cache = cache;
    }

    public DiskCache getCache() {
        return cache;
    }

    /** Fetches url into the cache, replacing what it held, and returns the cached file. */
    public File download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        File file = cache.fileFor(url);
        File partial = new File(file.getPath() + ".part");
        try (InputStream in = connection.getInputStream()) {
            // Writing to a .part file and then moving it means the cached file is replaced only
            // after the whole body has arrived. A failed read leaves the previous copy in place.
            Files.copy(in, partial.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.move(partial.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            connection.disconnect();
        }
        return file;
    }
}
