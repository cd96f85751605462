package ch.plum.re2recomp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;

/** Test files: plain files, zips, and a document tree over a folder (a document id is a path). */
public class TestFiles extends ContentProvider {
  /** An ELF header of a 64-bit little-endian ARM64 library (bytes as ISO-8859-1 chars). */
  static final String ARM64 = "\177ELF\2\1\0\0\0\0\0\0\0\0\0\0\0\0\267\0";
  /** When set, each query waits for it: a test acts while an import is under way. */
  static volatile CountDownLatch gate;

  static File write(File f, String text) throws IOException {
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    return f;
  }

  static String read(File f) throws IOException {
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
  }

  /** Name, content, name, content...: the first entry is STORED, the others DEFLATED. */
  static File zip(File f, String... entries) throws IOException {
    try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
      for (int i = 0; i < entries.length; i += 2) {
        byte[] b = entries[i + 1].getBytes(StandardCharsets.ISO_8859_1);
        ZipEntry e = new ZipEntry(entries[i]);
        if (i == 0) {
          CRC32 crc = new CRC32();
          crc.update(b);
          e.setMethod(ZipEntry.STORED);
          e.setSize(b.length);
          e.setCompressedSize(b.length);
          e.setCrc(crc.getValue());
        }
        z.putNextEntry(e);
        z.write(b);
        z.closeEntry();
      }
    }
    return f;
  }

  /** The tree Uri that the system folder picker would hand back for dir. */
  static Uri tree(File dir) {
    ProviderInfo info = new ProviderInfo();
    info.authority = "test.tree";
    info.exported = true;
    info.grantUriPermissions = true;
    Robolectric.buildContentProvider(TestFiles.class).create(info);
    return DocumentsContract.buildTreeDocumentUri(info.authority, dir.getAbsolutePath());
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
    try {
      if (gate != null) gate.await();
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
    MatrixCursor c = new MatrixCursor(projection); // id, name, mime type, size
    for (File f : new File(DocumentsContract.getDocumentId(uri)).listFiles()) {
      String mime = f.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream";
      c.addRow(new Object[] {f.getAbsolutePath(), f.getName(), mime, f.length()});
    }
    return c;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    File f = new File(DocumentsContract.getDocumentId(uri));
    return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String sel, String[] args) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String sel, String[] args) {
    return 0;
  }
}
