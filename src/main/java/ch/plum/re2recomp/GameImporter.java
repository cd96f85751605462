/*
 * Copies a game install into a destination directory from one of two sources: a Storage Access
 * Framework document tree picked by the user, or a local zip archive read through a FileChannel.
 * Both paths work the same way. They locate the folder holding re2.exe and re_chunk_000.pak, list
 * the files while dropping redistributable folders and .part leftovers, and sort so re2.exe comes
 * first. They then check free space, skip targets whose size already matches, and stream the rest
 * through copy(), which reports throttled progress via tick(). The counters total, done, t0 and
 * lastUi are reset by each import method and advanced by copy() and tick(); cancel() can stop a
 * running import between files or between buffer chunks.
 */
package ch.plum.re2recomp;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.StatFs;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;

/** Copies the game's asset tree from a SAF document tree into the driver's game dir. */
final class GameImporter {
  /**
   * Receives the relative path being copied, bytes done and total across the whole import, and a
   * rate in bytes per second that stays 0 for the first half second.
   */
  interface Progress {
    void update(String rel, long done, long total, long bytesPerSec);
  }

  /**
   * Outcome of an import or extract: ok flags success and message holds a localized string for
   * display.
   */
  static final class Result {
    final boolean ok;
    final String message;

    Result(boolean ok, String message) {
      this.ok = ok;
      this.message = message;
    }
  }

  static final String MAIN_EXE = "re2.exe"; // presence check
  static final String MAIN_PAK = "re_chunk_000.pak";
  // Shared directory also scanned for packs; only RE2-looking zips are taken from it.
  static final File HUB_FALLBACK = new File("/sdcard/recomp");

  // One 2 MiB buffer for copy AND extract: no per-chunk churn (GC) on multi-GB imports.
  private final byte[] buf = new byte[2 << 20];
  /**
   * Also used to resolve the localized strings in every Result and exception message.
   */
  private final Context ctx; // application context: holds no Activity/Service
  private final ContentResolver cr;
  private final File dest;
  private final Progress progress;
  /**
   * Volatile so a cancel() from another thread is seen by the loop running the import; it is never
   * reset, so the instance stays cancelled.
   */
  private volatile boolean cancelled;

  /**
   * Byte counters and nanosecond timestamps shared by the import methods, copy() and tick().
   */
  private long total, done, t0, lastUi;

  GameImporter(Context ctx, File dest, Progress progress) {
    this.ctx = ctx.getApplicationContext();
    this.cr = this.ctx.getContentResolver();
    this.dest = dest;
    this.progress = progress;
  }

  void cancel() {
    cancelled = true;
  }

  /**
   * Matches case-insensitively on forward-slash paths, so "DirectX/setup.exe" becomes
   * "directx/setup.exe" and is skipped; list() appends "/" to directory names so whole folders
   * match these prefixes.
   */
  static boolean skipped(String rel) {
    String r = rel.toLowerCase(Locale.ROOT).replace('\\', '/');
    return r.startsWith("_commonredist/")
        || r.startsWith("directx/")
        || r.startsWith("dotnet/")
        || r.startsWith("redist/")
        || r.endsWith(".part")
        || r.equals("installscript.vdf");
  }

  /** Case-insensitive: install trees copied from Windows carry mixed case. */
  private static boolean hasFileCI(File dir, String name) {
    // A missing or non-directory path counts as not installed rather than failing.
    if (dir == null || !dir.isDirectory()) return false;
    if (new File(dir, name).isFile()) return true; // exact-case fast path
    File[] files = dir.listFiles();
    if (files == null) return false;
    for (File f : files) if (f.isFile() && f.getName().equalsIgnoreCase(name)) return true;
    return false;
  }

  /**
   * Both marker files must be present at the top level of dir, in any letter case.
   */
  static boolean installed(File dir) {
    return hasFileCI(dir, MAIN_EXE) && hasFileCI(dir, MAIN_PAK);
  }

  /**
   * Creates the directory first because StatFs needs an existing path.
   */
  static long freeBytes(File dir) {
    try {
      dir.mkdirs();
      return new StatFs(dir.getAbsolutePath()).getAvailableBytes();
    } catch (Exception e) {
      // A failure reports no free space, so the callers' space checks then reject the import.
      return 0;
    }
  }

  /**
   * One file found in the picked tree: its document id, its path relative to the install root, and
   * its reported size, which is 0 when the provider gives none.
   */
  private static final class Doc {
    String id, rel;
    long size;
  }

  /**
   * Column order here fixes the indexes 0 to 3 read by findRoot() and list().
   */
  private Cursor children(Uri tree, String parentId) {
    Uri u = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentId);
    return cr.query(
        u,
        new String[] {
          DocumentsContract.Document.COLUMN_DOCUMENT_ID,
          DocumentsContract.Document.COLUMN_DISPLAY_NAME,
          DocumentsContract.Document.COLUMN_MIME_TYPE,
          DocumentsContract.Document.COLUMN_SIZE
        },
        null,
        null,
        null);
  }

  /**
   * Depth-first search for the first folder whose direct children include both marker files;
   * children are visited in the provider's cursor order, and null means no such folder.
   */
  private String findRoot(Uri tree, String docId, int depth) {
    List<String> dirs = new ArrayList<>();
    boolean hasExe = false, hasPak = false;
    try (Cursor c = children(tree, docId)) {
      if (c == null) return null;
      while (c.moveToNext()) {
        String id = c.getString(0), name = c.getString(1), mime = c.getString(2);
        if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) dirs.add(id);
        else if (name != null) {
          if (MAIN_EXE.equalsIgnoreCase(name)) hasExe = true;
          if (MAIN_PAK.equalsIgnoreCase(name)) hasPak = true;
        }
      }
    }
    // A folder is taken only when it holds both files directly, so a folder with re2.exe alone
    // keeps the search going into its subfolders.
    if (hasExe && hasPak) return docId;
    // Depth 0 is the picked folder itself, so folders down to grandchildren are checked.
    if (depth >= 2) return null; // search at most two levels below the picked tree
    for (String d : dirs) {
      String r = findRoot(tree, d, depth + 1);
      if (r != null) return r;
    }
    return null;
  }

  /**
   * Appends every non-skipped file under docId to out, with paths built from rel plus display
   * names; subfolders are walked after the current cursor is closed, so only one cursor is open at
   * a time.
   */
  private void list(Uri tree, String docId, String rel, List<Doc> out) {
    List<String[]> dirs = new ArrayList<>();
    try (Cursor c = children(tree, docId)) {
      if (c == null) return;
      while (c.moveToNext()) {
        String id = c.getString(0), name = c.getString(1), mime = c.getString(2);
        String sub = rel + name;
        if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
          if (!skipped(sub + "/")) dirs.add(new String[] {id, sub + "/"});
        } else if (!skipped(sub)) {
          Doc d = new Doc();
          d.id = id;
          d.rel = sub;
          // A null size column counts as 0, which then adds nothing to the space estimate.
          d.size = c.isNull(3) ? 0 : c.getLong(3);
          out.add(d);
        }
      }
    }
    for (String[] d : dirs) list(tree, d[0], d[1], out);
  }

  Result importTree(Uri tree) {
    try {
      String rootId = findRoot(tree, DocumentsContract.getTreeDocumentId(tree), 0);
      if (rootId == null)
        return new Result(false, ctx.getString(R.string.imp_missing_files));
      List<Doc> docs = new ArrayList<>();
      list(tree, rootId, "", docs);
      // The main executable is copied first.
      docs.sort((a, b) -> Integer.compare(order(a.rel), order(b.rel)));

      // need counts only files still to copy, while total counts everything so progress can start
      // at the bytes already present.
      total = 0;
      long need = 0;
      for (Doc d : docs) {
        total += d.size;
        File target = new File(dest, d.rel);
        if (!target.isFile() || target.length() != d.size) need += d.size;
      }
      // Keeps a 500 MiB margin: with 2,000,000,000 bytes free, the limit is 1,475,712,000, so a
      // 1.6 GB need is refused.
      if (need > freeBytes(dest) - (500L << 20))
        return new Result(
            false,
            ctx.getString(
                R.string.imp_low_space,
                need / 1e9,
                freeBytes(dest) / 1e9));

      t0 = System.nanoTime();
      done = 0;
      for (Doc d : docs) {
        if (cancelled)
          return new Result(false, ctx.getString(R.string.imp_cancelled));
        File target = new File(dest, d.rel);
        // A file whose size already matches is treated as done, which lets an interrupted import
        // resume; the .part name used by copy() keeps a half-written file from counting.
        if (target.isFile() && target.length() == d.size) {
          done += d.size;
          tick(d.rel); // resume: equal size counts as already imported
          continue;
        }
        // The document URI is built from the same tree grant, so no per-file permission is needed.
        Uri f = DocumentsContract.buildDocumentUriUsingTree(tree, d.id);
        try (InputStream in = cr.openInputStream(f)) {
          copy(in, target, d.rel);
        }
      }
      return new Result(
          true,
          ctx.getString(
              R.string.imp_done,
              docs.size(),
              total / 1e9));
    } catch (Exception e) {
      // Any failure, including a cancel thrown from copy(), ends up here with the exception
      // message formatted into the result.
      return new Result(false, ctx.getString(R.string.imp_failed, String.valueOf(e.getMessage())));
    }
  }

  // First readable zip at the top level of any of the given directories.
  static File findPack(List<File> dirs) {
    // Scans directories in list order and files in whatever order listFiles returns; null or
    // unreadable directories are passed over.
    for (File d : dirs) {
      File[] list = d != null ? d.listFiles() : null;
      if (list == null) continue;
      for (File f : list) {
        String n = f.getName().toLowerCase(Locale.ROOT);
        if (!f.isFile() || !f.canRead() || !n.endsWith(".zip")) continue;
        // The shared fallback directory may hold other bundles: only adopt names that
        // look like an RE2 bundle.
        if (d.equals(HUB_FALLBACK)) {
          // Outside the shared fallback directory any readable zip is accepted; inside it, only
          // these name prefixes are.
          if (!(n.startsWith("re2") || n.startsWith("resident-evil-2")
              || n.startsWith("residentevil2"))) continue;
        }
        return f;
      }
    }
    return null;
  }

  /**
   * Positional reads do not move the channel position and may return fewer bytes than asked, so
   * this loops until the buffer is full and treats an early end of file as an error.
   */
  private void readFully(FileChannel ch, long pos, ByteBuffer b) throws IOException {
    while (b.hasRemaining()) {
      int n = ch.read(b, pos);
      if (n < 0) throw new IOException(ctx.getString(R.string.imp_zip_eof));
      pos += n;
    }
  }

  /**
   * One usable central directory entry, with Zip64 values already applied and the name later
   * rewritten by extractPack() relative to the install root.
   */
  private static final class ZEntry {
    String name;
    int method;
    long compSize, size, localOff;
  }

  /** Windowed read over the central directory only (entry data never enters memory). */
  private List<ZEntry> readZipCentralDir(FileChannel ch) throws IOException {
    long fileSize = ch.size();
    if (fileSize < 22) throw new IOException(ctx.getString(R.string.imp_zip_too_small));
    // Example: for a 1 MB file this reads the last 65,557 bytes; a file smaller than that is read
    // whole.
    int tail = (int) Math.min(fileSize, 22 + 0xFFFF); // max EOCD comment + record
    ByteBuffer tailBuf = ByteBuffer.allocate(tail).order(ByteOrder.LITTLE_ENDIAN);
    long tailPos = fileSize - tail;
    readFully(ch, tailPos, tailBuf);
    int eocd = -1;
    // Scans backward from the last position where a 22-byte record fits, so the match nearest the
    // end wins.
    for (int i = tail - 22; i >= 0; i--) {
      if (tailBuf.getInt(i) == 0x06054b50) {
        eocd = i;
        break;
      }
    }
    if (eocd < 0) throw new IOException(ctx.getString(R.string.imp_zip_no_cd));
    // Fields are unsigned in the format, so they are masked into longs before use.
    long count = tailBuf.getShort(eocd + 10) & 0xFFFFL;
    long cdSize = tailBuf.getInt(eocd + 12) & 0xFFFFFFFFL;
    long cdOff = tailBuf.getInt(eocd + 16) & 0xFFFFFFFFL;
    long eocdPos = tailPos + eocd;
    // The Zip64 values, when present, replace the 16- and 32-bit EOCD fields, which can be capped
    // in large archives.
    if (eocdPos >= 20) { // Zip64 locator may sit right before the EOCD
      ByteBuffer loc = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
      readFully(ch, eocdPos - 20, loc);
      if (loc.getInt(0) == 0x07064b50) {
        // The locator gives the absolute file offset of the Zip64 end record.
        long z64 = loc.getLong(8);
        ByteBuffer rec = ByteBuffer.allocate(56).order(ByteOrder.LITTLE_ENDIAN);
        readFully(ch, z64, rec);
        if (rec.getInt(0) != 0x06064b50)
          throw new IOException(ctx.getString(R.string.imp_zip_bad_z64));
        count = rec.getLong(32);
        cdSize = rec.getLong(40);
        cdOff = rec.getLong(48);
      }
    }
    // The whole central directory is read into one heap buffer, so its size is bounded to keep
    // memory use predictable.
    if (cdSize <= 0 || cdSize > (64L << 20))
      throw new IOException(ctx.getString(R.string.imp_zip_cd_too_large, cdSize));
    ByteBuffer cd = ByteBuffer.allocate((int) cdSize).order(ByteOrder.LITTLE_ENDIAN);
    readFully(ch, cdOff, cd);
    // The initial capacity is capped so a huge claimed count cannot force a large allocation up
    // front.
    List<ZEntry> out = new ArrayList<>((int) Math.min(count, 4096));
    int p = 0;
    for (long i = 0; i < count; i++) {
      // A truncated directory ends the listing instead of reading past the buffer.
      if (p + 46 > cd.capacity()) break;
      if (cd.getInt(p) != 0x02014b50)
        throw new IOException(ctx.getString(R.string.imp_zip_bad_entry, p));
      int method = cd.getShort(p + 10) & 0xFFFF;
      long csize = cd.getInt(p + 20) & 0xFFFFFFFFL;
      long size = cd.getInt(p + 24) & 0xFFFFFFFFL;
      int nameLen = cd.getShort(p + 28) & 0xFFFF;
      int extraLen = cd.getShort(p + 30) & 0xFFFF;
      int cmtLen = cd.getShort(p + 32) & 0xFFFF;
      long localOff = cd.getInt(p + 42) & 0xFFFFFFFFL;
      byte[] nb = new byte[nameLen];
      cd.position(p + 46);
      cd.get(nb);
      String name = new String(nb, StandardCharsets.UTF_8);
      int xp = p + 46 + nameLen, xEnd = xp + extraLen;
      // Only the Zip64 block is read, and its values appear only for fields that hold the
      // 0xFFFFFFFF marker, in the order size, compressed size, local offset; each read is bounded
      // by the block length.
      while (xp + 4 <= xEnd) { // Zip64 extra-block overrides for the 0xFFFFFFFF fields
        int id = cd.getShort(xp) & 0xFFFF, len = cd.getShort(xp + 2) & 0xFFFF;
        if (id == 0x0001 && xp + 4 + len <= xEnd) {
          int q = xp + 4;
          if (size == 0xFFFFFFFFL && q + 8 <= xp + 4 + len) {
            size = cd.getLong(q);
            q += 8;
          }
          if (csize == 0xFFFFFFFFL && q + 8 <= xp + 4 + len) {
            csize = cd.getLong(q);
            q += 8;
          }
          if (localOff == 0xFFFFFFFFL && q + 8 <= xp + 4 + len) localOff = cd.getLong(q);
        }
        xp += 4 + len;
      }
      // Advances past the fixed 46-byte header and the three variable parts to the next entry.
      p += 46 + nameLen + extraLen + cmtLen;
      // Skip directory entries and reject anything that could escape the destination.
      if (name.endsWith("/") || name.contains("..") || name.startsWith("/") || skipped(name))
        continue;
      ZEntry e = new ZEntry();
      e.name = name;
      e.method = method;
      e.compSize = csize;
      e.size = size;
      e.localOff = localOff;
      out.add(e);
    }
    return out;
  }

  /** InputStream for one entry; STORED as is, DEFLATE via a raw (nowrap) Inflater. */
  private InputStream openEntryStream(FileChannel ch, ZEntry e) throws IOException {
    // The data offset comes from the local header's own name and extra lengths, which can differ
    // from the central directory copies.
    ByteBuffer lh = ByteBuffer.allocate(30).order(ByteOrder.LITTLE_ENDIAN);
    readFully(ch, e.localOff, lh);
    if (lh.getInt(0) != 0x04034b50)
      throw new IOException(ctx.getString(R.string.imp_zip_bad_local, e.name));
    int nameLen = lh.getShort(26) & 0xFFFF, extraLen = lh.getShort(28) & 0xFFFF;
    long dataPos = e.localOff + 30 + nameLen + extraLen;
    InputStream raw =
        new InputStream() {
          // Reads are positional and limited to compSize, so the entry stream never reads into the
          // next entry and leaves the channel position alone.
          long pos = dataPos, rem = e.compSize;

          @Override
          public int read() throws IOException {
            byte[] b = new byte[1];
            return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
          }

          @Override
          public int read(byte[] dst, int off, int len) throws IOException {
            if (len == 0) return 0;
            if (rem <= 0) return -1;
            // Clamps the read to the bytes left in the entry; len is an int, so the min always
            // fits back into one.
            ByteBuffer bb = ByteBuffer.wrap(dst, off, (int) Math.min(len, rem));
            int n = ch.read(bb, pos);
            if (n < 0) return -1;
            pos += n;
            rem -= n;
            return n;
          }
        };
    // Stored entries need no decoding; any method other than stored or deflated is rejected.
    if (e.method == ZipEntry.STORED) return raw;
    if (e.method != ZipEntry.DEFLATED)
      throw new IOException(ctx.getString(R.string.imp_zip_bad_method, e.method, e.name));
    // Zip entries carry DEFLATE data without a zlib header, hence nowrap.
    Inflater inf = new Inflater(true); // raw DEFLATE
    return new InflaterInputStream(raw, inf, 65536) {
      @Override
      public void close() throws IOException {
        try {
          super.close(); // closes raw too
        } finally {
          inf.end(); // do not lean on the Inflater finalizer
        }
      }
    };
  }

  // One-shot extract (parallel to importTree's copy: same skip rules, same progress/cancel).
  // A local file is needed: the central directory is read by position.
  Result extractPack(File zip, Runnable onInstalled) {
    // Closing the stream also closes its channel once the extract returns.
    try (FileInputStream in = new FileInputStream(zip)) {
      return extractPack(in.getChannel(), onInstalled);
    } catch (Exception e) {
      return new Result(false, ctx.getString(R.string.imp_extract_failed, String.valueOf(e.getMessage())));
    }
  }

  /**
   * Same flow as importTree, but the install root is found from zip entry names, and the result
   * also requires installed(dest) to pass on disk afterward.
   */
  Result extractPack(FileChannel zip, Runnable onInstalled) {
    try {
      List<ZEntry> all = readZipCentralDir(zip);
      // Strip whatever directory prefix carries re2.exe.
      String prefix = "";
      // Takes the folder of the first entry named re2.exe at any depth: "Game/RE2/re2.exe" gives
      // the prefix "Game/RE2/".
      for (ZEntry e : all) {
        String n = e.name.replace('\\', '/');
        int slash = n.lastIndexOf('/');
        if (MAIN_EXE.equalsIgnoreCase(slash < 0 ? n : n.substring(slash + 1))) {
          prefix = slash < 0 ? "" : n.substring(0, slash + 1);
          break;
        }
      }
      List<ZEntry> entries = new ArrayList<>();
      boolean hasExe = false, hasPak = false;
      for (ZEntry e : all) {
        String n = e.name.replace('\\', '/');
        if (!prefix.isEmpty()) {
          // Entries outside that prefix are dropped and the rest are renamed relative to it, so
          // files land directly in dest.
          if (!n.startsWith(prefix)) continue; // stray files beside the tree are ignored
          n = n.substring(prefix.length());
        }
        // The prefix folder's own entry becomes empty after stripping and is skipped here.
        if (n.isEmpty() || skipped(n)) continue;
        e.name = n;
        if (MAIN_EXE.equalsIgnoreCase(n)) hasExe = true;
        if (MAIN_PAK.equalsIgnoreCase(n)) hasPak = true;
        entries.add(e);
      }
      if (!hasExe || !hasPak)
        return new Result(false, ctx.getString(R.string.imp_pack_no_exe));

      // List.sort is stable, so only a top-level re2.exe moves to the front and the other entries
      // keep their central directory order.
      entries.sort((a, b) -> Integer.compare(order(a.name), order(b.name)));
      total = 0;
      long need = 0;
      for (ZEntry d : entries) {
        total += d.size;
        File target = new File(dest, d.name);
        if (!target.isFile() || target.length() != d.size) need += d.size;
      }
      // Same 500 MiB margin as importTree; entry sizes are uncompressed, so need reflects what
      // lands on disk.
      if (need > freeBytes(dest) - (500L << 20))
        return new Result(
            false, ctx.getString(R.string.imp_low_space_extract, need / 1e9, freeBytes(dest) / 1e9));

      t0 = System.nanoTime();
      done = 0;
      for (ZEntry d : entries) {
        if (cancelled) return new Result(false, ctx.getString(R.string.imp_extract_cancelled));
        File target = new File(dest, d.name);
        if (target.isFile() && target.length() == d.size) {
          done += d.size;
          tick(d.name);
          continue;
        }
        try (InputStream in = openEntryStream(zip, d)) {
          copy(in, target, d.name);
        }
      }
    } catch (Exception e) {
      return new Result(false, ctx.getString(R.string.imp_extract_failed, String.valueOf(e.getMessage())));
    }
    // Checks the files actually on disk, so an archive whose entries were all skipped or missing
    // still fails here.
    if (!installed(dest))
      return new Result(false, ctx.getString(R.string.imp_pack_incomplete));
    if (onInstalled != null) {
      try {
        onInstalled.run();
      } catch (RuntimeException ignored) { // a failing callback does not fail the install
      }
    }
    return new Result(true, ctx.getString(R.string.imp_pack_done, total / 1e9));
  }

  /**
   * Only an exact top-level name matches, since callers pass the full relative path.
   */
  private static int order(String name) { // re2.exe first
    return MAIN_EXE.equalsIgnoreCase(name) ? 0 : 1;
  }

  /**
   * Streams in through the shared 2 MiB buffer into a .part sibling, then renames it onto target;
   * parent folders are created as needed.
   */
  private void copy(InputStream in, File target, String rel) throws IOException {
    File dir = target.getParentFile();
    if (dir != null) dir.mkdirs();
    // The .part suffix is also excluded by skipped(), so leftover temp files in a source tree are
    // never imported.
    File tmp = new File(target.getPath() + ".part");
    try (OutputStream out = new FileOutputStream(tmp)) {
      int n;
      while ((n = in.read(buf)) > 0) {
        // Checked per chunk so a cancel stops inside a multi-gigabyte file; the partial .part file
        // stays behind.
        if (cancelled) throw new IOException(ctx.getString(R.string.imp_cancelled));
        out.write(buf, 0, n);
        done += n;
        tick(rel);
      }
    }
    // The rename is retried after deleting target, for filesystems where renameTo will not replace
    // an existing file.
    if (!tmp.renameTo(target)) { // final rename marks the file complete (resume is size-based)
      target.delete();
      if (!tmp.renameTo(target))
        throw new IOException(ctx.getString(R.string.imp_write_failed, target.getPath()));
    }
  }

  /**
   * Reports at most once per 200 ms, but always once done reaches total so the final state is
   * shown.
   */
  private void tick(String rel) {
    long now = System.nanoTime();
    if (now - lastUi < 200_000_000L && done < total) return; // ~5 fps
    lastUi = now;
    double secs = (now - t0) / 1e9;
    // The rate is the average since t0; it stays 0 until half a second has passed, to avoid wild
    // early figures.
    progress.update(rel, done, total, secs > 0.5 ? (long) (done / secs) : 0);
  }
}
