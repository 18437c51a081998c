// Stand-in for the edu.cmu.pocketsphinx Java API (whose native library no registry serves for
// this JVM): Assets copies the app's bundled assets into a folder so they can be read as files.
package edu.cmu.pocketsphinx;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

public class Assets {
    private final AssetManager assets;
    private final File dir;
    private List<String> platform;

    public Assets(Context context) {
        assets = context.getAssets();
        // The folder is under internal storage here, whereas pocketsphinx-android's Assets places
        // its sync folder under the external files directory.
        dir = new File(context.getFilesDir(), "sync");
    }

    /** Copies the app's asset files, not the platform's, into the folder returned. */
    public File syncAssets() throws IOException {
        platform = Arrays.asList(Resources.getSystem().getAssets().list(""));
        copy("", dir);
        return dir;
    }

    private void copy(String path, File target) throws IOException {
        if (platform.contains(path)) {
            return;
        }
        String[] children = assets.list(path);
        if (children != null && children.length > 0) {
            for (String child : children) {
                copy(path.isEmpty() ? child : path + "/" + child, new File(target, child));
            }
            return;
        }
        target.getParentFile().mkdirs();
        try (InputStream in = assets.open(path)) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
