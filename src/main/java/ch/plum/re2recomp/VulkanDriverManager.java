/*
 * Manages user-installed Vulkan driver libraries, each kept in its own subfolder of an app-private
 * drivers directory. importUri copies a picked .so file, or the .so entries of a ZIP, into a new
 * timestamp-named folder. It then checks the chosen library's ELF header and writes a
 * driver_info.json that names the library. list reads those metadata files back and findSelected
 * matches the "custom:<id>" preference value against that list. remove, and importUri when it
 * fails, delete a folder recursively.
 */
package ch.plum.re2recomp;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Verwaltet benutzerdefinierte Vulkan-Treiber unter filesDir/drivers/<id>/.
 * Jeder Treiber-Ordner enthält eine driver_info.json (name, libraryName) und
 * die zugehörige .so-Bibliothek.
 *
 * Der Import akzeptiert:
 *    1) ein ZIP mit .so-Einträgen und optionaler meta.json,
 *    2) eine einzelne .so-Datei.
 */
final class VulkanDriverManager {

    /** Preference-Schlüssel für den gewählten Treibermodus. */
    static final String PREF_DRIVER_MODE = "vk_driver";

    /**
     * Written by importUri and read by list; unrelated to the meta.json that importUri looks for
     * inside a ZIP.
     */
    private static final String META_FILE = "driver_info.json";

    /**
     * Called at the start of every operation so the root exists before it is listed or written
     * into; mkdirs on an existing folder does nothing.
     */
    static File driversRoot(Context c) {
        File d = new File(c.getFilesDir(), "drivers");
        d.mkdirs();
        return d;
    }

    /**
     * Ein installierter Treiber: Verzeichnis-ID, Anzeigename,
     * absoluter Verzeichnispfad und Dateiname der Bibliothek.
     */
    static final class CustomDriver {
        /**
         * The folder name, which is also the part after "custom:" in the preference value.
         */
        final String id;
        final String name;
        final String dirPath;
        final String libName;

        CustomDriver(String id, String name, String dirPath, String libName) {
            this.id = id;
            this.name = name;
            this.dirPath = dirPath;
            this.libName = libName;
        }
    }

    /**
     * Liefert die installierten Treiber, nach Namen sortiert
     * (liest die driver_info.json eines jeden Unterordners).
     */
    static List<CustomDriver> list(Context c) {
        List<CustomDriver> out = new ArrayList<>();
        File root = driversRoot(c);
        File[] children = root.listFiles();
        // listFiles returns null if the root cannot be read, which yields an empty list.
        if (children == null) return out;
        for (File d : children) {
            if (!d.isDirectory()) continue;
            File meta = new File(d, META_FILE);
            // Folders without metadata, with unparsable JSON, or whose named library file is
            // missing are skipped; any exception only drops that one folder.
            if (!meta.isFile()) continue;
            try (InputStream is = new FileInputStream(meta)) {
                // One read of at most 64 KiB, so a larger or partially read file yields truncated
                // JSON that fails to parse and the folder is skipped.
                byte[] head = new byte[(int) Math.min(meta.length(), 65536)];
                int n = is.read(head);
                if (n <= 0) continue;
                JSONObject j = new JSONObject(new String(head, 0, n, StandardCharsets.UTF_8));
                // Without a "name" key the folder id, such as drv_ followed by the import time in
                // milliseconds, is shown.
                String name = j.optString("name", d.getName());
                String lib  = j.optString("libraryName", "");
                if (!lib.isEmpty() && new File(d, lib).isFile()) {
                    out.add(new CustomDriver(d.getName(), name, d.getAbsolutePath(), lib));
                }
            } catch (Exception ignored) {}
        }
        out.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        return out;
    }

    /**
     * Returns null for the default "auto" and any other value without the "custom:" prefix, or
     * when no installed driver has that id; the driver folders are rescanned on each call.
     */
    static CustomDriver findSelected(Context c, SharedPreferences p) {
        String raw = p.getString(PREF_DRIVER_MODE, "auto");
        if (!raw.startsWith("custom:")) return null;
        String id = raw.substring("custom:".length());
        for (CustomDriver drv : list(c)) if (drv.id.equals(id)) return drv;
        return null;
    }

    /** Löscht das Treiber-Verzeichnis samt aller Inhalte. true, wenn es existierte. */
    static boolean remove(Context c, String dirName) {
        File d = new File(driversRoot(c), dirName);
        // true only means the folder existed before the call.
        if (!d.exists()) return false;
        deleteRec(d);
        return true;
    }

    /**
     * Children go first because File.delete removes only empty directories; listFiles returns null
     * for plain files, which ends the recursion.
     */
    private static void deleteRec(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteRec(k);
        f.delete();
    }

    /**
     * Importiert eine vom Benutzer gewählte Datei – entweder
     *   - eine einzelne .so-Datei, oder
     *   - ein ZIP: alle .so-Einträge werden übernommen, eine meta.json kann
     *     name und libraryName vorgeben, sonst gilt der erste .so-Eintrag.
     *
     * Die Bibliothek muss ein ARM64-ELF sein. Bei einem Fehler wird das
     * angelegte Verzeichnis wieder gelöscht.
     *
     * @return der neu installierte Treiber
     */
    static CustomDriver importUri(Context c, Uri src) throws Exception {
        String shown = displayName(c, src);
        // The lowercased name picks the branch: anything not ending in ".so" is read as a ZIP.
        String disp = shown.toLowerCase(Locale.ROOT);
        String id   = "drv_" + System.currentTimeMillis();
        File dir    = new File(driversRoot(c), id);
        dir.mkdirs();
        // Any failure, including the ELF check below, deletes the half-filled folder and rethrows
        // the same exception.
        try {
            String lib   = null;
            // Standardname: Anzeigename ohne Endung .zip/.so
            String name = shown.replaceFirst("\\.(zip|so)$", "");
            if (disp.endsWith(".so")) {
                // getName drops any path part of the display name so the file lands directly in
                // dir.
                lib = new File(shown).getName();
                if (lib.isEmpty() || lib.contains(".."))
                    lib = "libvulkan_custom.so";
                try (InputStream in = c.getContentResolver().openInputStream(src);
                     OutputStream out = new FileOutputStream(new File(dir, lib))) {
                    // The output file already exists at this point, and the catch below removes it
                    // with the folder.
                    if (in == null) throw new Exception("cannot open stream");
                    byte[] buf = new byte[65536]; int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                }
            } else {
                String firstLib = null;
                ByteArrayOutputStream metaBuf = null;
                try (InputStream st = c.getContentResolver().openInputStream(src);
                     ZipInputStream zin = new ZipInputStream(st)) {
                    if (st == null) throw new Exception("cannot open stream");
                    byte[] buf = new byte[65536];
                    ZipEntry e;
                    while ((e = zin.getNextEntry()) != null) {
                        if (e.isDirectory()) continue;
                        // Entry paths are flattened to their last segment after normalising
                        // backslashes, e.g. "lib/arm64-v8a/libvulkan.so" becomes "libvulkan.so"; a
                        // later entry with the same base name overwrites an earlier one.
                        String en = new File(e.getName().replace('\\', '/')).getName();
                        if (en.isEmpty() || en.contains(".."))
                            continue;
                        // A meta.json at any depth is buffered in memory; if several exist, the
                        // last one wins.
                        if ("meta.json".equalsIgnoreCase(en)) {
                            metaBuf = new ByteArrayOutputStream();
                            int n;
                            while ((n = zin.read(buf)) > 0) metaBuf.write(buf, 0, n);
                        } else if (en.toLowerCase(Locale.ROOT).endsWith(".so")) {
                            try (FileOutputStream out = new FileOutputStream(new File(dir, en))) {
                                int n;
                                while ((n = zin.read(buf)) > 0) out.write(buf, 0, n);
                            }
                            // Remembers the first .so in archive order as the fallback library.
                            if (firstLib == null) firstLib = en;
                        }
                    }
                }
                if (metaBuf != null) {
                    JSONObject mj = new JSONObject(metaBuf.toString(StandardCharsets.UTF_8.name()));
                    // Nur name und libraryName werden übernommen.
                    String metaName = mj.optString("name", "");
                    // libraryName is reduced to its base name and used only if that file was
                    // actually extracted; otherwise firstLib is used.
                    String metaLib = new File(mj.optString("libraryName", "").replace('\\', '/')).getName();
                    if (!metaName.isEmpty()) name = metaName;
                    if (!metaLib.isEmpty() && new File(dir, metaLib).isFile()) lib = metaLib;
                }
                if (lib == null) lib = firstLib;
            }
            // Only the library that will be loaded is checked; other extracted .so files are kept
            // unchecked.
            if (lib == null || !isArm64Elf(new File(dir, lib)))
                throw new Exception(c.getString(R.string.drv_import_no_so));
            // Saving the final name and library is what lets list and findSelected find this
            // driver later.
            JSONObject j = new JSONObject();
            j.put("name",        name);
            j.put("libraryName", lib);
            try (FileOutputStream f = new FileOutputStream(new File(dir, META_FILE))) {
                f.write(j.toString().getBytes(StandardCharsets.UTF_8));
            }

            return new CustomDriver(id,
                    name,
                    dir.getAbsolutePath(), lib);
        } catch (Exception ex) {
            deleteRec(dir);
            throw ex;
        }
    }

    /**
     * Falls back to the URI's last path segment, then to "custom_driver.zip", so an unnamed source
     * goes down the ZIP path.
     */
    private static String displayName(Context c, Uri u) {
        try (Cursor cur = c.getContentResolver().query(u,
                new String[]{ OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (cur != null && cur.moveToFirst() && !cur.isNull(0)) {
                return cur.getString(0);
            }
        } catch (Exception ignored) {}
        String seg = u.getLastPathSegment();
        return seg == null ? "custom_driver.zip" : seg;
    }

    /** Prüft den ELF-Header: 64-Bit, Little Endian, ARM64. */
    private static boolean isArm64Elf(File f) {
        // 20 bytes are needed to reach e_machine at offsets 18 and 19.
        if (!f.isFile() || f.length() < 20) return false;
        try (FileInputStream s = new FileInputStream(f)) {
            byte[] h = new byte[20];
            if (s.read(h) < 20) return false;
            // e_machine is stored little-endian, so bytes 0xB7 0x00 give 183.
            int e_machine = (h[18] & 0xff) | ((h[19] & 0xff) << 8);
            // Byte 4 equal to 2 means 64-bit and byte 5 equal to 1 means little-endian in the ELF
            // identification.
            return h[0] == 0x7F && h[1] == 'E' && h[2] == 'L' && h[3] == 'F'
                    && h[4] == 2 && h[5] == 1 && e_machine == 183; // EM_AARCH64
        } catch (Exception ignored) { return false; }
    }
}
