/*
 * Runs the launcher screen: it wires the buttons to the system pickers, routes each picker's
 * answer by request code in onActivityResult, and shows every outcome in one status text. Game
 * imports and pack extraction go through start(), which runs a GameImporter on a new thread and
 * posts its progress and final message back to the UI thread. The driver list always puts the
 * automatic row first, so list row i stands for installed.get(i - 1), and a tap stores that choice
 * in the default shared preferences.
 */
package ch.plum.re2recomp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

/** Launcher: game import from a picked folder or a pack, and the custom Vulkan drivers. */
public final class MainActivity extends Activity {
  /**
   * Request codes that let onActivityResult tell a folder pick from a driver pick.
   */
  private static final int PICK_TREE = 1;
  private static final int PICK_DRIVER = 2;

  private TextView status;
  private ListView drivers;
  /**
   * Kept in step with the list's adapter by refreshDrivers, which replaces both, so the pos - 1
   * lookups in the click handlers find the driver shown in that row.
   */
  private List<VulkanDriverManager.CustomDriver> installed = new ArrayList<>();
  private File gameDir;
  /**
   * start() overwrites it on each run, so cancel reaches only the most recently started job.
   */
  private GameImporter running; // the importer that cancel() reaches

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    setContentView(R.layout.activity_main);
    status = findViewById(R.id.status);
    drivers = findViewById(R.id.drivers);
    gameDir = getExternalFilesDir("game");
    // This text stays until a started job or a driver import writes to status.
    status.setText(GameImporter.installed(gameDir) ? R.string.game_installed : R.string.game_missing);
    findViewById(R.id.import_folder).setOnClickListener(v ->
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_TREE));
    findViewById(R.id.extract_pack).setOnClickListener(v -> {
      // findPack gets two candidate folders and gives null when no pack is found, which is
      // reported at once without starting a thread.
      File zip = GameImporter.findPack(
          Arrays.asList(getExternalFilesDir(null), GameImporter.HUB_FALLBACK));
      if (zip == null) status.setText(R.string.imp_no_pack);
      else start(g -> g.extractPack(zip, null));
    });
    findViewById(R.id.cancel).setOnClickListener(v -> {
      if (running != null) running.cancel();
    });
    findViewById(R.id.import_driver).setOnClickListener(v -> startActivityForResult(
        new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"),
        PICK_DRIVER));
    // Row 0 stores "auto"; any other row stores "custom:" plus the id of installed.get(pos - 1),
    // e.g. a tap on row 2 stores the second installed driver's id.
    drivers.setOnItemClickListener((parent, view, pos, id) -> prefs().edit()
        .putString(VulkanDriverManager.PREF_DRIVER_MODE,
            pos == 0 ? "auto" : "custom:" + installed.get(pos - 1).id)
        .apply());
    drivers.setOnItemLongClickListener((parent, view, pos, id) -> {
      if (pos == 0) return false; // the automatic row stays
      VulkanDriverManager.remove(this, installed.get(pos - 1).id);
      // Re-listing after removal keeps installed and the rows aligned and resets which row is
      // checked.
      refreshDrivers();
      return true;
    });
    refreshDrivers();
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    // A cancelled picker or an answer without data gives a null uri, and the result is then
    // ignored.
    Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
    if (uri == null) return;
    if (request == PICK_TREE) {
      start(g -> g.importTree(uri));
    } else if (request == PICK_DRIVER) {
      // A failed driver import puts the exception's message into status and leaves the list
      // unchanged.
      try {
        VulkanDriverManager.importUri(this, uri);
        refreshDrivers();
      } catch (Exception e) {
        status.setText(e.getMessage());
      }
    }
  }

  private SharedPreferences prefs() {
    return PreferenceManager.getDefaultSharedPreferences(this);
  }

  /** Runs one import or extract on a background thread; its progress and result go to status. */
  private void start(Function<GameImporter, GameImporter.Result> job) {
    // The listener posts through runOnUiThread, and it shows bytes as GB (divided by 1e9) and
    // speed as MB/s (divided by 1e6), e.g. done = 2500000000 shows 2.5.
    GameImporter g = new GameImporter(this, gameDir, (rel, done, total, bytesPerSec) ->
        runOnUiThread(() -> status.setText(getString(
            R.string.imp_progress, rel, done / 1e9, total / 1e9, bytesPerSec / 1e6))));
    // Set before the thread starts, so a cancel click can reach the job as soon as it exists.
    running = g;
    new Thread(() -> {
      GameImporter.Result r = job.apply(g);
      // The final message replaces the last progress text once the job returns.
      runOnUiThread(() -> status.setText(r.message));
    }).start();
  }

  /** The automatic row, then the installed drivers by name; the selected one is checked. */
  private void refreshDrivers() {
    installed = VulkanDriverManager.list(this);
    List<String> rows = new ArrayList<>();
    rows.add(getString(R.string.drv_auto));
    for (VulkanDriverManager.CustomDriver d : installed) rows.add(d.name);
    drivers.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, rows));
    // When findSelected gives null, or its id matches no installed driver, checked stays 0 and the
    // automatic row is shown as chosen.
    VulkanDriverManager.CustomDriver sel = VulkanDriverManager.findSelected(this, prefs());
    int checked = 0;
    for (int i = 0; i < installed.size(); i++)
      if (sel != null && installed.get(i).id.equals(sel.id)) checked = i + 1;
    drivers.setItemChecked(checked, true);
  }
}
