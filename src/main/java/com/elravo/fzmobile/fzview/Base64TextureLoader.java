/*
 * Decodes a base64 data-URI image into an ARGB_8888 bitmap and hands it to native code under the
 * original src string. First, {key} placeholders are filled from NativeHelper.scriptVars, skipping
 * keys with null values. On an out-of-memory error or any exception, native code is still called,
 * with a null bitmap.
 */
package com.elravo.fzmobile.fzview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.logging.Level;

import org.apache.commons.codec.android.binary.Base64InputStream;

class Base64TextureLoader implements Runnable {

  private final String src;

  Base64TextureLoader(String src) {
    this.src = src;
  }

  @Override
  public void run() {
    try {
      String modifiedSrc = src;
      for (String key : NativeHelper.scriptVars.keySet()) {
        if (null != NativeHelper.scriptVars.get(key)) {
          modifiedSrc =
              modifiedSrc.replace("{" + key + "}", NativeHelper.scriptVars.get(key).toString());
        }
      }
      // A leading "//" is cut to "/", which the optional slash in the pattern then absorbs. For
      // example, "//data:image/png;base64,xyz" ends up as "xyz".
      if (modifiedSrc.startsWith("//")) {
        modifiedSrc = modifiedSrc.substring(1);
      }
      String base64String = modifiedSrc.replaceFirst("/?data:(\\S+)/(\\S+);base64,", "");
      ByteArrayInputStream stream = new ByteArrayInputStream(base64String.getBytes());
      InputStream dataStream = new Base64InputStream(stream);
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inPreferredConfig = Bitmap.Config.ARGB_8888;
      Bitmap loadedBitmap = BitmapFactory.decodeStream(dataStream, null, options);
      NativeHelper.nativeInitBitmapData(loadedBitmap, src);
    } catch (OutOfMemoryError e) {
      NativeHelper.LOGGER
          .log(Level.SEVERE, "Out of Memory error on loading texture from base64 " + src, e);
      NativeHelper.nativeInitBitmapData(null, src);
    } catch (Exception e) {
      NativeHelper.nativeInitBitmapData(null, src);
    }
  }
}
