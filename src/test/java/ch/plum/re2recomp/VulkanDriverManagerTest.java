/*
 * Checks how VulkanDriverManager.importUri reads a driver zip. A meta.json name is used, and its
 * libraryName counts only when the zip holds that library, even in a subfolder. Otherwise the
 * driver is named after the zip file and uses the first library.
 */
package ch.plum.re2recomp;

import static ch.plum.re2recomp.TestFiles.ARM64;
import static ch.plum.re2recomp.TestFiles.zip;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VulkanDriverManagerTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private final Context ctx = RuntimeEnvironment.getApplication();

  @Test
  public void zipTakesMetaNameAndOnlyALibraryItHolds() throws Exception {
    File named = zip(tmp.newFile("a.zip"), "libA.so", ARM64, "sub/libB.so", ARM64,
        "meta.json", "{\"name\":\"Turnip\",\"libraryName\":\"libB.so\"}");
    // libraryName libB.so matches sub/libB.so, so the library in the subfolder is chosen over
    // libA.so.
    VulkanDriverManager.CustomDriver d = VulkanDriverManager.importUri(ctx, Uri.fromFile(named));
    assertEquals("Turnip", d.name);
    assertEquals("libB.so", d.libName);

    SystemClock.sleep(1); // the id is the import's time in milliseconds
    File missing = zip(tmp.newFile("b.zip"), "libA.so", ARM64, "libB.so", ARM64,
        "meta.json", "{\"libraryName\":\"libC.so\"}");
    d = VulkanDriverManager.importUri(ctx, Uri.fromFile(missing));
    // Without a name in meta.json, the name falls back to the zip's file name "b".
    assertEquals("b", d.name);
    // libC.so is not in the zip, so the first library, libA.so, is taken.
    assertEquals("libA.so", d.libName);
    // Both imports are kept, because their ids differ after the pause.
    assertEquals(2, VulkanDriverManager.list(ctx).size());
  }
}
