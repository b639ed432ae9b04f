/*
 * A raw Comparator that casts both arguments to File, so a non-File fails with ClassCastException.
 * Missing files report lastModified 0 and so sort last.
 */
package com.elravo.fzmobile.fzview;

import java.io.File;
import java.util.Comparator;

// Orders files by modification time, newest first
class FileModifiedComparator implements Comparator {

  @Override
  public int compare(Object arg0, Object arg1) {
    return compareModified((File) arg0, (File) arg1);
  }

  public int compareModified(final File f1, final File f2) {
    long f1time = f1.lastModified();
    long f2time = f2.lastModified();
    return (f1time == f2time) ? 0 : (f1time < f2time) ? 1 : -1;
  }
}
