package com.elravo.fzmobile.fzview;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;

import com.elravo.fzmobile.http.HttpManager;
import com.elravo.fzmobile.http.HttpResult;
import com.elravo.fzmobile.http.ResultCode;

import org.apache.commons.io.IOUtils;
import org.apache.http.util.EntityUtils;

/**
 * Downloads one or more resources into the cache, then asks native code to run the script
 * resource.
 */
class ResourceLoadTask implements Runnable {
    private final ArrayList<String> paths;
    private final URI baseUri;
    private final String scriptResource;
    private final FzView view;

    ResourceLoadTask(ArrayList<String> paths, URI baseUri, String scriptResource, FzView fzview) {
        this.paths = paths;
        this.baseUri = baseUri;
        this.scriptResource = scriptResource;
        this.view = fzview;
    }

    @Override
    public void run() {
        if (paths.size() > 1) {
            HttpManager httpManager = HttpManager.getInstance();
            // Several paths are fetched in one request, numbered from 1, e.g.
            // /static/batch?1=a.png&2=b.js.
            String batchUrl = baseUri.resolve(NativeHelper.BATCH_PATH).toString() + "?";
            for (int i = 0; i < paths.size(); i++) {
                if (i > 0) {
                    batchUrl += "&";
                }
                batchUrl += Integer.toString(i + 1) + "=" + paths.get(i);
            }

            File currentFile = null;
            InputStream is = null;
            FileOutputStream out = null;
            try {
                HttpResult result = httpManager.getStatusOnly(batchUrl);
                // An error answer is not a batch: its body is dropped and nothing is cached.
                if (result.resultCode != ResultCode.OK) {
                    EntityUtils.consumeQuietly(result.response.getEntity());
                    throw new IOException("http status " + result.statusCode);
                }
                is = result.response.getEntity().getContent();

                final int size = NativeHelper.BUFFER_SIZE;
                final byte[] buf = new byte[size];
                // The separator, a newline, comes both after the sample and after each file name.
                final byte separator = '\n';

                // The response starts with a sample token; each file name is followed by its bytes
                // and ends when the sample token appears again.
                byte[] sample = null;
                int read = 0;
                int searchLen = 0;
                int from = 0;

                reading:
                while ((read = is.read(buf, searchLen, size - searchLen)) > 0) {
                    // The bytes carried to the buffer start come before the new ones; a skip
                    // past the last buffer's end (the separator after a sample) goes on here.
                    read += searchLen;

                    while (from < read) {
                        int endFrom = from;
                        if (sample == null) {
                            // get sample

                            while (from < read && buf[from] != separator) {
                                ++from;
                            }
                            if (from == read) {
                                // the sample goes on in the next read: keep it at the buffer start
                                searchLen = from;
                                continue;
                            }
                            searchLen = 0;
                            // Everything before the first separator becomes the sample used as a
                            // file terminator.
                            sample = Arrays.copyOf(buf, from);
                            ++from;

                        } else if (out == null) {
                            //get filename and open stream

                            while (from < read && buf[from] != separator) {
                                ++from;
                            }
                            if (from == read) {
                                // the name goes on in the next read: carry it to the buffer start
                                searchLen = from - endFrom;
                                System.arraycopy(buf, endFrom, buf, 0, searchLen);
                                continue;
                            }
                            searchLen = 0;
                            String filename = new String(Arrays.copyOfRange(buf, endFrom, from));
                            // Names are resolved against baseUri, so cache keys match the
                            // single-file branch's keys.
                            currentFile = NativeHelper.getCacheFile(baseUri.resolve(filename).toString());
                            if (currentFile != null && (currentFile.exists() || currentFile.createNewFile())
                                    && currentFile.canWrite()) {
                                out = new FileOutputStream(currentFile);
                                ++from;
                            } else if (from < read) {
                                // file cannot be written, stop reading the batch
                                break reading;
                            }
                        } else if (from + searchLen == read) {
                            // move the partial sample match to the buffer start

                            for (int i = 0; i < searchLen; ++i) {
                                buf[i] = buf[read - searchLen + i];
                            }
                            from += searchLen;
                        } else if (searchLen == 0) {
                            // search for sample

                            while (from < read && buf[from] != sample[0]) {
                                out.write(buf[from]);
                                ++from;
                            }

                            if (from < read) {
                                ++searchLen;
                            }
                        } else {
                            // continue matching sample, write the bytes on mismatch

                            while (from + searchLen < read && searchLen > 0 && searchLen < sample.length) {
                                if (buf[from + searchLen] == sample[searchLen]) {
                                    ++searchLen;
                                } else {
                                    // On a mismatch only the first candidate byte is file data;
                                    // matching resumes at the byte after it, so a sample that
                                    // starts inside the candidate is still found.
                                    out.write(buf[from]);
                                    ++from;
                                    searchLen = 0;
                                }
                            }

                            // A full sample match closes the current file; the next bytes are the
                            // next file name.
                            if (searchLen == sample.length) {
                                out.close();
                                out = null;
                                currentFile = null;
                                // The extra 1 skips the separator after the sample.
                                from += searchLen + 1;
                                searchLen = 0;
                            }
                        }
                    }
                    from -= read;
                }
                if (out != null) {
                    out.close();
                }

            } catch (IOException e) {
                NativeHelper.LOGGER.log(Level.SEVERE,
                        MessageFormat.format("LoadBatch IoException {0} occured while loading: {1}", e.getMessage(), batchUrl), e);
                // Only the file being written at the time of the error is deleted; files already
                // closed stay cached.
                if (currentFile != null && currentFile.exists()) {
                    currentFile.delete();
                }
            } finally {
                IOUtils.closeQuietly(out);
                IOUtils.closeQuietly(is);
            }
        } else if (paths.size() == 1) {
            final HttpManager httpManager = HttpManager.getInstance();
            String url = baseUri.resolve(paths.get(0)).toString();
            // The single-path branch uses the resolved URL as the cache key.
            File file = NativeHelper.getCacheFile(url);
            if (file != null) {
                try {
                    HttpResult result = httpManager.getStatusOnly(url);
                    // An error answer (404 and the like) is not the resource: its body is dropped
                    // and nothing is cached, as on a failed download.
                    if (result.resultCode != ResultCode.OK) {
                        EntityUtils.consumeQuietly(result.response.getEntity());
                        throw new IOException("http status " + result.statusCode);
                    }
                    try (InputStream is = result.response.getEntity().getContent();
                         OutputStream out = new FileOutputStream(file)) {
                        IOUtils.copy(is, out);
                        out.flush();
                    }
                } catch (IOException e) {
                    NativeHelper.LOGGER.log(Level.SEVERE,
                            MessageFormat.format("LoadOne IoException {0} occured while loading: {1}", e.getMessage(), url), e);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        }

        // run script
        int retry = 5;
        // The script is tried up to 5 times, 15 seconds apart; 0 from native code counts as
        // failure.
        while (retry > 0 && NativeHelper.nativeRunScriptResource(this.scriptResource) == 0) {
            --retry;
            if (retry > 0) {
                // retry after timeout
                try {
                    // An interrupt cuts the wait short but does not cancel the remaining retries.
                    Thread.sleep(15000);
                } catch (InterruptedException e) {
                }
            } else {
                // report the failure after the last attempt
                view.getControllerEvent().sendCallback(EventViewController.STATUS_ERROR);
            }
        }
    }
}
