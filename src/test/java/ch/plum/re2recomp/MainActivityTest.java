/*
 * Drives MainActivity as a user would: Robolectric builds the activity, tests click its buttons,
 * and pick() answers the picker each button opens through the activity shadow. Results come back
 * via onActivityResult. Imports run on a background thread and post to status through the main
 * looper, so awaitStatus polls status while idling that looper until the expected text shows. Game
 * sources are served as document trees or zips by TestFiles, and free space on the game folder is
 * registered up front. Driver tests import a bare ARM64 .so and a zip with meta.json. They then
 * check the list rows, the checked row, the stored preference and removal by long tap.
 */
package ch.plum.re2recomp;

import static ch.plum.re2recomp.TestFiles.ARM64;
import static ch.plum.re2recomp.TestFiles.read;
import static ch.plum.re2recomp.TestFiles.write;
import static ch.plum.re2recomp.TestFiles.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/** Runs the app as a user does: MainActivity's buttons, the pickers' answers, its views. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private MainActivity activity;
  private TextView status;
  private ListView drivers;
  private File game;

  @Before
  public void setUp() {
    // setup() runs the activity through creation and resume, so onCreate has wired every view and
    // listener before a test starts.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    status = activity.findViewById(R.id.status);
    drivers = activity.findViewById(R.id.drivers);
    game = activity.getExternalFilesDir("game");
    ShadowStatFs.registerStats(game, 1_000_000, 1_000_000, 1_000_000); // about 4 GB
  }

  /** Clicks the button and answers the picker it opens with uri. */
  private void pick(int button, String action, Uri uri) {
    activity.findViewById(button).performClick();
    // The click must have started exactly this picker; its action is checked, then the result is
    // delivered as if a document had been chosen.
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(action, picker.getAction());
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
  }

  /** Waits until the background work has shown want in status. */
  private void awaitStatus(String want) throws InterruptedException {
    // Waits at most 1000 rounds of 10 ms, about 10 seconds. Each round runs the posted UI updates.
    // On timeout the assert below shows the last text.
    for (int i = 0; i < 1000 && !want.contentEquals(status.getText()); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals(want, status.getText().toString());
  }

  private File gameFolder() throws Exception {
    // Three files of 3, 3 and 7 bytes, which gives the 13 bytes expected by importsPickedFolder.
    File src = tmp.newFolder();
    write(new File(src, "re2.exe"), "exe");
    write(new File(src, "re_chunk_000.pak"), "pak");
    write(new File(src, "natives/x.dat"), "natives");
    return src;
  }

  @Test
  public void importsPickedFolder() throws Exception {
    // A fresh game folder shows game_missing before any import.
    assertEquals(activity.getString(R.string.game_missing), status.getText().toString());
    pick(R.id.import_folder, Intent.ACTION_OPEN_DOCUMENT_TREE, TestFiles.tree(gameFolder()));
    awaitStatus(activity.getString(R.string.imp_done, 3, 13 / 1e9));
    assertEquals("exe", read(new File(game, "re2.exe")));
    assertEquals("natives", read(new File(game, "natives/x.dat")));
    assertTrue(GameImporter.installed(game));
  }

  @Test
  public void extractsPackFromExternalFilesFolder() throws Exception {
    // The game sits under RE2/ with stray.txt beside it. Only the game folder's contents land at
    // the top of the game dir, 13 bytes in all.
    zip(new File(activity.getExternalFilesDir(null), "pack.zip"), "RE2/re2.exe", "exe",
        "RE2/re_chunk_000.pak", "pak", "RE2/natives/x.dat", "natives", "stray.txt", "x");
    activity.findViewById(R.id.extract_pack).performClick();
    awaitStatus(activity.getString(R.string.imp_pack_done, 13 / 1e9));
    assertEquals("exe", read(new File(game, "re2.exe")));
    assertEquals("pak", read(new File(game, "re_chunk_000.pak")));
    assertEquals("natives", read(new File(game, "natives/x.dat")));
    assertFalse(new File(game, "stray.txt").exists());
  }

  @Test
  public void cancelStopsImport() throws Exception {
    TestFiles.gate = new CountDownLatch(1); // the import waits in its first folder listing
    try {
      // The worker blocks in TestFiles.query on the gate, so the cancel click lands before any
      // file is copied.
      pick(R.id.import_folder, Intent.ACTION_OPEN_DOCUMENT_TREE, TestFiles.tree(gameFolder()));
      activity.findViewById(R.id.cancel).performClick();
    } finally {
      // Released in finally so the worker thread never stays blocked. The gate is reset to null
      // because it is static and shared with later tests.
      TestFiles.gate.countDown();
      TestFiles.gate = null;
    }
    // Once released, the import reports imp_cancelled and re2.exe was never copied.
    awaitStatus(activity.getString(R.string.imp_cancelled));
    assertFalse(new File(game, "re2.exe").exists());
  }

  @Test
  public void reportsFolderWithoutGameAndMissingPack() throws Exception {
    // An empty folder holds no game, so the import reports missing files.
    pick(R.id.import_folder, Intent.ACTION_OPEN_DOCUMENT_TREE, TestFiles.tree(tmp.newFolder()));
    awaitStatus(activity.getString(R.string.imp_missing_files));
    activity.findViewById(R.id.extract_pack).performClick();
    // The no-pack message is set on the click itself without a background job, so it is read at
    // once.
    assertEquals(activity.getString(R.string.imp_no_pack), status.getText().toString());
  }

  private String row(int i) {
    return (String) drivers.getAdapter().getItem(i);
  }

  private void importDrivers() throws Exception {
    pick(R.id.import_driver, Intent.ACTION_OPEN_DOCUMENT,
        Uri.fromFile(write(tmp.newFile("libbare.so"), ARM64)));
    // The pause keeps the two imports' ids distinct.
    SystemClock.sleep(1); // the driver's id is the import's time in milliseconds
    // The zip names its driver "Zipped" in meta.json and points at libvk.so, which it holds.
    pick(R.id.import_driver, Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(zip(tmp.newFile("d.zip"),
        "libvk.so", ARM64, "meta.json", "{\"name\":\"Zipped\",\"libraryName\":\"libvk.so\"}")));
  }

  @Test
  public void importsDriversAndListsThemByName() throws Exception {
    importDrivers();
    // The automatic row plus the two imported drivers.
    assertEquals(3, drivers.getCount());
    assertEquals(activity.getString(R.string.drv_auto), row(0));
    assertEquals("libbare", row(1));
    assertEquals("Zipped", row(2));
    // Nothing has been chosen yet, so the automatic row is checked.
    assertEquals(0, drivers.getCheckedItemPosition());
  }

  @Test
  public void tapChoosesDriver() throws Exception {
    importDrivers();
    // Row 2 is the second installed driver, so the stored mode becomes "custom:" plus its id.
    drivers.performItemClick(null, 2, 2);
    VulkanDriverManager.CustomDriver d = VulkanDriverManager.findSelected(activity,
        PreferenceManager.getDefaultSharedPreferences(activity));
    assertEquals("Zipped", d.name);
    assertEquals("custom:" + d.id, PreferenceManager.getDefaultSharedPreferences(activity)
        .getString(VulkanDriverManager.PREF_DRIVER_MODE, null));
  }

  @Test
  public void longTapRemovesDriver() throws Exception {
    importDrivers();
    // Selecting libbare first means the long tap removes the chosen driver.
    drivers.performItemClick(null, 1, 1);
    // The first listed driver is libbare, matching row 1.
    File dir = new File(VulkanDriverManager.list(activity).get(0).dirPath);
    drivers.getOnItemLongClickListener().onItemLongClick(drivers, null, 1, 1);
    assertFalse(dir.exists());
    assertEquals(2, drivers.getCount());
    assertEquals("Zipped", row(1));
    // With the chosen driver gone, the checked row falls back to the automatic row.
    assertEquals(0, drivers.getCheckedItemPosition());
  }

  @Test
  public void refusesNonArm64Library() throws Exception {
    String x86 = ARM64.replace('\267', '>'); // e_machine 62: x86-64
    pick(R.id.import_driver, Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(write(tmp.newFile("libx.so"), x86)));
    // The refusal comes back as the exception message that onActivityResult shows. No driver
    // folder is left, and only the automatic row is listed.
    assertEquals(activity.getString(R.string.drv_import_no_so), status.getText().toString());
    assertEquals(1, drivers.getCount());
    assertEquals(0, VulkanDriverManager.driversRoot(activity).list().length);
  }
}
