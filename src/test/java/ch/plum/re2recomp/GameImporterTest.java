/*
 * Checks GameImporter.importTree and extractPack under Robolectric, with a fresh importer per test
 * that writes into a temporary dest folder. Sources are built with TestFiles: plain files served
 * through a test document tree, or zips. Free space on dest is set with ShadowStatFs, so a test
 * can pass or fail the space check on purpose. Each test compares the returned message with the
 * app's string resources, so message wording and arguments are part of what is checked.
 */
package ch.plum.re2recomp;

import static ch.plum.re2recomp.TestFiles.read;
import static ch.plum.re2recomp.TestFiles.write;
import static ch.plum.re2recomp.TestFiles.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class GameImporterTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private final Context ctx = RuntimeEnvironment.getApplication();
  private File src, dest;
  private GameImporter importer;

  @Before
  public void setUp() throws Exception {
    src = tmp.newFolder("src");
    dest = tmp.newFolder("dest");
    // A progress listener that does nothing, because these tests read only the returned Result.
    importer = new GameImporter(ctx, dest, (rel, done, total, bytesPerSec) -> {});
  }

  private void roomInDest() {
    ShadowStatFs.registerStats(dest, 1_000_000, 1_000_000, 1_000_000); // about 4 GB
  }

  @Test
  public void importTreeFindsGameTwoLevelsDownSkipsRedistAndResumes() throws Exception {
    // The game sits two folders below the picked root, and importTree must still find it.
    File game = new File(src, "Games/RE");
    write(new File(game, "re2.exe"), "exe");
    write(new File(game, "re_chunk_000.pak"), "pak-data");
    write(new File(game, "natives/x.dat"), "natives");
    write(new File(game, "_CommonRedist/vc.exe"), "redist");
    write(new File(game, "old.part"), "partial");
    write(new File(dest, "re_chunk_000.pak"), "PAK-DATA"); // same size: already imported
    roomInDest();

    GameImporter.Result r = importer.importTree(TestFiles.tree(src));

    // Three files and 18 bytes: re2.exe (3), re_chunk_000.pak (8) and natives/x.dat (7). The
    // redist and .part files are not counted.
    assertEquals(ctx.getString(R.string.imp_done, 3, 18 / 1e9), r.message);
    assertTrue(r.ok);
    assertEquals("exe", read(new File(dest, "re2.exe")));
    assertEquals("natives", read(new File(dest, "natives/x.dat")));
    // The uppercase content shows that the same-size pak already in dest was kept, not copied
    // over.
    assertEquals("PAK-DATA", read(new File(dest, "re_chunk_000.pak")));
    assertFalse(new File(dest, "_CommonRedist").exists());
    assertFalse(new File(dest, "old.part").exists());
  }

  @Test
  public void importTreeRefusesGameTooDeepAndTooLittleRoom() throws Exception {
    // Three folders down is beyond the search, so this import reports missing files.
    write(new File(src, "a/b/c/re2.exe"), "exe");
    write(new File(src, "a/b/c/re_chunk_000.pak"), "pak");
    roomInDest();
    GameImporter.Result r = importer.importTree(TestFiles.tree(src));
    assertEquals(ctx.getString(R.string.imp_missing_files), r.message);

    ShadowStatFs.registerStats(dest, 100, 100, 100); // 400 KB: below the 500 MiB headroom
    // Picking a/b puts the game one level down, so it is found, and the import then stops at the
    // space check.
    r = importer.importTree(TestFiles.tree(new File(src, "a/b")));
    // Needs 6 bytes (exe 3 plus pak 3), while 100 free blocks of 4096 bytes give 409600 bytes,
    // both shown in GB.
    assertEquals(ctx.getString(R.string.imp_low_space, 6 / 1e9, 409600 / 1e9), r.message);
    // A refused import writes nothing into dest.
    assertEquals(0, dest.list().length);
  }

  @Test
  public void extractPackRefusesBadPacks() throws Exception {
    roomInDest();
    // This pack holds re2.exe but no re_chunk_000.pak, and it is reported with imp_pack_no_exe.
    File noMain = zip(new File(src, "a.zip"), "pack/readme.txt", "hi", "pack/re2.exe", "exe");
    assertEquals(ctx.getString(R.string.imp_pack_no_exe), importer.extractPack(noMain, null).message);

    // Plain text has no zip central directory, so the reader's imp_zip_no_cd text comes back
    // wrapped in imp_extract_failed.
    File notZip = write(new File(src, "b.zip"), "this is no zip archive, only some text");
    assertEquals(ctx.getString(R.string.imp_extract_failed, ctx.getString(R.string.imp_zip_no_cd)),
        importer.extractPack(notZip, null).message);

    File badMethod = zip(new File(src, "c.zip"), "re2.exe", "exe", "re_chunk_000.pak", "pak");
    byte[] b = Files.readAllBytes(badMethod.toPath());
    // Finds the first central directory signature "PK\1\2". In that record the compression method
    // field starts 10 bytes after the signature, and only this record is changed, not the local
    // header.
    for (int i = 0; i + 4 <= b.length; i++)
      if (b[i] == 'P' && b[i + 1] == 'K' && b[i + 2] == 1 && b[i + 3] == 2) {
        b[i + 10] = 99; // first central directory entry: method 99
        break;
      }
    Files.write(badMethod.toPath(), b);
    String msg = ctx.getString(R.string.imp_zip_bad_method, 99, "re2.exe");
    assertEquals(ctx.getString(R.string.imp_extract_failed, msg), importer.extractPack(badMethod, null).message);
    // The refused entry is re2.exe itself, so nothing of it may reach dest.
    assertFalse(new File(dest, "re2.exe").exists());
  }
}
