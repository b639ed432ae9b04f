package com.elravo.fzmobile.fzview;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.logging.Level;

import org.apache.commons.io.IOUtils;

/**
 * Reads res or assets and makes it available by local filesystem path.
 * Reads asset only if related file is not found in cache.
 */
class AssetCopyTask implements Runnable {
    private final NativeHelper.ResourceCallback listener;
    private final String resourceKey;
    private final String assetName;

    /**
     * Creates new Task with resourceKey and callback listener.
     *
     * @param resourceKey cacheKey
     * @param assetName used to find placed via {@link NativeHelper#getAssets()} file.
     * @param listener this callback will be called when file is ready
     */
    AssetCopyTask(String resourceKey, String assetName, NativeHelper.ResourceCallback listener) {
        this.resourceKey = resourceKey;
        this.assetName = assetName;
        this.listener = listener;
    }

    @Override
    public void run() {
        // No cache file means no place to copy to; neither callback is called in that case.
        File file = NativeHelper.getCacheFile(resourceKey);
        if (file == null) {
            return;
        }
        // The asset is copied only when the cached copy is missing or unreadable, so a readable
        // cached file is passed on as is.
        if (!file.exists() || !file.canRead()) {
            try (InputStream is = NativeHelper.getAssets().open(assetName);
                 OutputStream out = new FileOutputStream(file)) {
                IOUtils.copy(is, out);
                out.flush();
            } catch (IOException e) {
                NativeHelper.LOGGER.log(
                        Level.SEVERE, 
                        MessageFormat.format(
                                "LoadResource IoException {0} occured while loading: {1}",
                                e.getMessage(),
                                resourceKey
                        ), 
                        e
                );
                // After a failed copy the listener gets the failure callback and the path callback
                // is skipped; a partly written file is removed, so a later run copies it again.
                e.printStackTrace();
                if (file.exists()) {
                    file.delete();
                }
                listener.onLoaded(resourceKey);
                return;
            }
        }
        // Reached both after a fresh copy and when the cached file was already usable.
        listener.onLoaded(resourceKey, file.getAbsolutePath());
    }
}
