// Stand-in for the edu.cmu.pocketsphinx Java API (whose native library no registry serves for
// this JVM): Assets copies the app's bundled assets into a folder so they can be read as files.
package edu.cmu.pocketsphinx;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies all of an app's assets into a folder of the app's. An app's AssetManager also lists the
 * platform's own assets; asset files the platform's AssetManager has as well are left out.
 */
public class Assets {

    private final AssetManager assetManager;
    private final AssetManager systemAssets;
    private final File syncDir;

    /**
     * The assets of {@code context}'s app; the folder is "sync" under the app's external files
     * folder, or under its internal files folder when there is no external one.
     */
    public Assets(Context context) {
        this.assetManager = context.getAssets();
        this.systemAssets = Resources.getSystem().getAssets();
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        this.syncDir = new File(base, "sync");
    }

    /**
     * Copies every asset file, keeping the asset folders, into the sync folder, replacing files
     * already there. Folders are made as files are copied into them.
     *
     * @return the sync folder
     */
    public File syncAssets() throws IOException {
        mkdirs(syncDir);
        String[] names = assetManager.list("");
        if (names != null) {
            for (String name : names) {
                copy(name, new File(syncDir, name));
            }
        }
        return syncDir;
    }

    /** Copies the asset {@code path}, a file or a folder, to {@code target}. */
    private void copy(String path, File target) throws IOException {
        String[] children = assetManager.list(path);
        if (children != null && children.length > 0) {
            for (String child : children) {
                copy(path + "/" + child, new File(target, child));
            }
            return;
        }
        if (isSystemFile(path)) {
            return;
        }
        InputStream in;
        try {
            in = assetManager.open(path);
        } catch (FileNotFoundException e) {
            // An empty folder lists nothing and cannot be opened.
            return;
        }
        try (InputStream input = in) {
            mkdirs(target.getParentFile());
            File partial = new File(target.getPath() + ".part");
            try (OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = input.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            if (target.exists() && !target.delete()) {
                throw new IOException("cannot replace " + target);
            }
            if (!partial.renameTo(target)) {
                throw new IOException("cannot write " + target);
            }
        }
    }

    private boolean isSystemFile(String path) {
        try (InputStream ignored = systemAssets.open(path)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void mkdirs(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create folder " + dir);
        }
    }
}
