/*
 * Reads and writes the habit data as UTF-8 text in habits.json, kept through AtomicFile, and caps
 * both directions at MAX bytes (8 MiB). read and write are static synchronized, so they share the
 * class lock with callers that synchronize on HabitStore.class.
 */
package local.habitstrack.app;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class HabitStore {
  static final int MAX = 8 * 1024 * 1024;
  /**
   * Counter that callers bump after a committed write; nothing in this class changes it.
   */
  static long revision;

  static AtomicFile current(Context context) {
    return new AtomicFile(new File(context.getNoBackupFilesDir(), "habits.json"));
  }

  static byte[] bounded(InputStream input) throws IOException {
    if (input == null) throw new IOException();
    // Taking the stream into try-with-resources closes the caller's stream even when the size
    // check throws.
    try (InputStream in = input; var out = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) != -1; ) {
        // The check runs before appending, so exactly MAX bytes passes and one byte more throws.
        if (out.size() + n > MAX) throw new IOException();
        out.write(buffer, 0, n);
      }
      return out.toByteArray();
    }
  }

  static synchronized String read(AtomicFile file) throws IOException {
    return new String(bounded(file.openRead()), StandardCharsets.UTF_8);
  }

  static synchronized void write(AtomicFile file, String text) throws IOException {
    var bytes = text.getBytes(StandardCharsets.UTF_8);
    if (bytes.length > MAX) throw new IOException();
    FileOutputStream output = file.startWrite();
    try {
      output.write(bytes);
      output.getFD().sync();
      file.finishWrite(output);
    } catch (IOException e) {
      // Any failure in write, sync or commit discards the new file, and the previous content
      // remains.
      file.failWrite(output);
      throw e;
    }
    // Read the committed file back to verify its content.
    if (!read(file).equals(text)) throw new IOException();
  }
}
