// Stand-in: androidx.core.content.FileProvider (androidx.core is not served as a jar here), with
// getUriForFile only. It knows the one root that res/xml/file_paths.xml names:
// <cache-path name="updates" path="updates/"/>.
package androidx.core.content;

import android.content.Context;
import android.net.Uri;
import java.io.File;
import java.io.IOException;

public class FileProvider {

    /** cacheDir/updates/app.apk gives content://authority/updates/app.apk; a file outside it is refused. */
    public static Uri getUriForFile(Context context, String authority, File file) {
        String root;
        String path;
        try {
            root = new File(context.getCacheDir(), "updates").getCanonicalPath();
            path = file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
        if (!path.startsWith(root + File.separator)) {
            throw new IllegalArgumentException("Failed to find configured root that contains " + path);
        }
        String relative = path.substring(root.length() + 1);
        return new Uri.Builder().scheme("content").authority(authority)
                .encodedPath("updates/" + Uri.encode(relative, "/")).build();
    }
}
