/*
 * Saves the body of a finished HTTP download to a cache file and tells the resource listener how
 * it went. A successful copy of an OK response ends in the two-argument onLoaded with the file's
 * absolute path. A transport failure, a non-OK result, a null target file or a caught read or
 * write error ends in the one-argument onLoaded with only the key.
 */
package com.elravo.fzmobile.fzview;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.logging.Level;

import com.elravo.fzmobile.http.HttpResult;
import com.elravo.fzmobile.http.ResponseHandler;
import com.elravo.fzmobile.http.ResultCode;

import org.apache.commons.io.IOUtils;
import org.apache.http.util.EntityUtils;

class HttpDownloadCallback implements ResponseHandler {
        private final String url;
        private final NativeHelper.ResourceCallback listener;
        private final String key;
        /**
         * Target cache file. When it is null, an OK response is not saved and the listener gets
         * the failure callback.
         */
        private final File file;

        /**
         * Sets callback for http downloads.
         *
         * @param url url to be downloaded.
         * @param listener resource loaded listener
         * @param resourceKey resource key to be saved as
         * @param file Target file
         */
        HttpDownloadCallback(String url, NativeHelper.ResourceCallback listener, String resourceKey, File file) {
            this.url = url;
            this.listener = listener;
            key = resourceKey;
            this.file = file;
        }

        @Override
        public void onFailure(HttpResult result) {
            // A transport-level failure has no usable HTTP status, so the result code is logged
            // instead and the listener gets the key-only failure callback.
            NativeHelper.LOGGER.log(Level.SEVERE, MessageFormat.format("LoadResource http error {0} occured while loading: {1}", result.resultCode.toString(), url));
            listener.onLoaded(key);
        }

        @Override
        public void onSuccess(HttpResult result) {
            // A response that arrived but is not OK is logged with its HTTP status and handled as
            // a failure at the end of the method.
            if (result.resultCode != ResultCode.OK) {
                NativeHelper.LOGGER.log(Level.SEVERE, MessageFormat.format(
                        "Http error ({0}) occured while trying to load resource {1}", result.statusCode, url));
                // The body is read and dropped so the pooled connection goes back to the pool.
                EntityUtils.consumeQuietly(result.response.getEntity());
            } else {
                InputStream is = null;
                OutputStream out = null;
                try {
                    is = result.response.getEntity().getContent();

                    // With no target file the content stream is closed only by the finally block,
                    // and control falls through to the failure callback.
                    if (file != null) {
                    out = new FileOutputStream(file);

                    IOUtils.copy(is, out);
                    out.flush();
                    // Both streams are closed before the listener is told, so the file is complete
                    // on disk when the listener reads the path. The finally block closes them
                    // quietly a second time.
                    is.close();
                    out.close();

                    listener.onLoaded(key, file.getAbsolutePath());
                    // Returning here skips the failure callback below. The finally block still
                    // runs.
                    return;
                    }
                } catch (IllegalStateException e) {
                    NativeHelper.LOGGER.log(Level.SEVERE, MessageFormat.format(
                            "LoadResource IllegalStateException {0} occured while loading: {1}", e.getMessage(), url), e);
                    e.printStackTrace();
                } catch (IOException e) {
                    NativeHelper.LOGGER.log(Level.SEVERE, MessageFormat.format(
                            "LoadResource IoException {0} occured while loading: {1}", e.getMessage(), url), e);
                    e.printStackTrace();
                    // A partly written file is removed so the cache does not keep a truncated copy
                    // that a later lookup would take as complete.
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                } finally {
                    IOUtils.closeQuietly(out);
                    IOUtils.closeQuietly(is);
                }
            }
            // Reached by every onSuccess path that did not return early: a non-OK result, a null
            // target file and a caught exception.
            listener.onLoaded(key);

        }
    }
