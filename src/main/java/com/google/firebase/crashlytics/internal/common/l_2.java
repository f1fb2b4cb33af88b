/*
 * Wraps a file on disk so it can be opened as a stream, gzip-compressed in memory and returned as
 * a CrashlyticsReport file payload named by the stored file name. c() calls d(), which reads
 * through b(), and both pass on null when the file is absent or reading fails.
 */
package com.google.firebase.crashlytics.internal.common;

import com.google.firebase.crashlytics.internal.model.CrashlyticsReport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

class l_2 implements n_2 {

  private final File a;
  private final String c;
  private final String b;

  l_2(String fileName, String key, File file) {
    this.b = fileName;
    this.c = key;
    this.a = file;
  }

  /**
   * Copies the stream in 8192-byte chunks into a gzip stream backed by a byte array. It returns
   * null if b() yields no stream or any IOException occurs.
   */
  private byte[] d() {
    try {
      byte[] buffer = new byte[8192];

      try (InputStream inputStream = b();
           ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
           GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteOutputStream)) {

        if (inputStream == null) {
          return null;
        }
        int length;

        while ((length = inputStream.read(buffer)) > 0) {
          gzipOutputStream.write(buffer, 0, length);
        }

        // The gzip trailer must be written before the bytes are taken, because the streams are
        // only closed after this return value is computed.
        gzipOutputStream.finish();
        return byteOutputStream.toByteArray();
      }
    } catch (IOException e) {
      return null;
    }
  }

  @Override
  public InputStream b() {
    if (a.exists() && a.isFile()) {
      try {
        return new FileInputStream(a);
      } catch (FileNotFoundException e) {
        // Do nothing, we already know the file exists.
      }
    }

    return null;
  }

  @Override
  public CrashlyticsReport.FilesPayload.File c() {
    final byte[] contents = d();

    if (contents != null) {
      return CrashlyticsReport.FilesPayload.File.builder()
          .setContents(contents)
          .setFilename(b)
          .build();
    } else {
      return null;
    }
  }

  @Override
  public String a() {
    return c;
  }
}
