package com.elravo.fzmobile.fzview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.elravo.fzmobile.ErrorMessages;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;

import org.apache.commons.io.IOUtils;

class ShareImageTask extends AsyncTask {
    final BaseFzViewController controller;
    private final Uri uri;
    private final String script;

    ShareImageTask(BaseFzViewController controller, Uri uri, String script) {
        this.controller = controller;
        this.uri = uri;
        this.script = script;
    }

    /**
     * The caller passes the intent to fill as the first execute argument.
     */
    @Override
    protected Object doInBackground(Object... params) {
        return loadImage((Intent) params[0]);
    }

    @Override
    protected void onPostExecute(Object result) {
        shareIntent((Intent)result);
    }

    @SuppressLint("WorldReadableFiles")
    protected Intent loadImage(Intent... params) {
        Intent intent = params[0];

        Uri oUri = null;
        String fName;

        // An address without a scheme (a relative path) is shared as no image, as a failed download.
        String scheme = String.valueOf(uri.getScheme());
        // startsWith also admits https and ftps.
        if (scheme.startsWith("http") || scheme.startsWith("ftp")) {
            // The extension comes from the URL, e.g. a path ending cat.png gives SharedImage.png;
            // the file is opened without append, so a repeat share overwrites it.
            fName = "SharedImage." + MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            try {

                URL url = new URL(uri.toString());
                // Both streams are closed even when the copy fails.
                try (InputStream input = url.openStream();
                        FileOutputStream output = controller.getActivityContext().openFileOutput(fName, Context.MODE_WORLD_READABLE)) {
                    IOUtils.copy(input, output);
                }

                oUri = Uri.fromFile(controller.getActivityContext().getFileStreamPath(fName));
            } catch (FileNotFoundException e) {
                controller.LOGGER.log(Level.SEVERE, "File not found " + fName);
                e.printStackTrace();
            }
            catch (MalformedURLException e) {
                controller.LOGGER.log(Level.SEVERE, "Bad url format " + uri);
                e.printStackTrace();
            } catch (IOException e) {
                controller.LOGGER.log(Level.SEVERE, "I/O Error on get data from url " + uri);
                e.printStackTrace();
            } catch (Exception e) {
                controller.LOGGER.log(Level.SEVERE, "Some error on get data from url " + uri);
                e.printStackTrace();
            }
        } else if (scheme.equals("data")) {
            fName = "SharedImage";
            try {

                // The regex turns "data:image/png;base64,XYZ" into "image/png#%#%#%XYZ", so
                // splitting on the marker yields the MIME type and then the payload.
                String[] match = uri.toString().replaceFirst("data:(\\S+)/(\\S+);base64,", "$1/$2#%#%#%").split("#%#%#%");
                // An unknown MIME type has no extension, and string concatenation then produces
                // "SharedImage.null".
                fName += "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(match[0]);
                // A URI without the marker leaves a single element, so match[1] throws; that error
                // and invalid base64 both fall to the generic catch.
                byte[] imageBytes = Base64.decode(match[1], Base64.DEFAULT);
                try (InputStream input = new ByteArrayInputStream(imageBytes);
                        FileOutputStream output = controller.getActivityContext().openFileOutput(fName, Context.MODE_WORLD_READABLE)) {
                    IOUtils.copy(input, output);
                }

                oUri = Uri.fromFile(controller.getActivityContext().getFileStreamPath(fName));
            } catch (FileNotFoundException e) {
                controller.LOGGER.log(Level.SEVERE, "File not found " + fName);
                e.printStackTrace();
            }
            catch (Exception e) {
                controller.LOGGER.log(Level.SEVERE, "Some error on get data from base64string " + uri);
                e.printStackTrace();
            }
        }

        // Without a file the intent keeps the type and extras the caller gave it.
        if (oUri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, oUri);
            intent.setType("image/*");
        }

        return intent;
    }

    protected void shareIntent(Intent intent)
    {
        // A null or empty script is skipped.
        if (script != null && script.length() > 0) {
            //Выполняем скрипт
            controller.getFzView().getControllerHidden().executeScript(script);
        }
        controller.getActivityContext().startActivity(Intent.createChooser(intent, ErrorMessages.getMessage(ErrorMessages.MESSAGE_SHARE)));
    }
}
