/*
 * Maps resource URLs to local files from two sources. One is image paths listed in the bundled
 * conf/imagemapping.properties whose file name exists under the assets images folder. The other is
 * downloaded files recorded in index.dat in the app home directory. loadIndex fills both maps
 * once, when the single instance is built; putPath adds a download and rewrites index.dat, and
 * resolvePath checks the downloaded map before the bundled one. createCacheFile reserves a fresh
 * file for a download, and pruneUnusedFiles later deletes .xml and .png files that the index does
 * not list.
 */
package com.qm.browser.navigation;

import android.content.Context;
import android.content.res.AssetManager;

import com.qm.browser.utils.AppDirs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

public class ImageIndexCache {
    private static ImageIndexCache instance;
    private Context context;
    // URL -> downloaded file, persisted in index.dat
    private static Map<String, String> cachedPaths = new HashMap();
    // URL -> bundled asset, from conf/imagemapping.properties
    private static Map<String, String> assetPaths = new HashMap();

    private ImageIndexCache(Context context) {
        this.context = context;
        // Loading happens only in the constructor, so both maps are filled once per process and
        // later edits to index.dat on disk are not read back.
        loadIndex();
    }

    /**
     * Returns index.dat inside the home directory, creating it empty on first use. Returns null
     * when there is no home directory or the file cannot be created.
     */
    private static File getIndexFile() {
        File homeDir = AppDirs.getHomeDir();
        if (homeDir == null)
            return null;

        File indexFile = new File(homeDir, "index.dat");
        try {
            if (!indexFile.exists())
                indexFile.createNewFile();

            return indexFile;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The first caller's Context is kept for asset access, and later calls return the same
     * instance whatever Context they pass.
     */
    public static ImageIndexCache getInstance(Context context) {
        if (instance == null) {
            instance = new ImageIndexCache(context);
        }
        return instance;
    }

    private void loadIndex() {
        try {
            // Locks the same map that putPath locks, so a put cannot interleave with the rebuild.
            synchronized (cachedPaths) {
                assetPaths.clear();
                AssetManager assetManager = this.context.getResources().getAssets();
                List<String> assetImages = Arrays.asList(assetManager.list("images"));
                Properties assetMapping = new Properties();
                InputStream inputStream = assetManager.open("conf/imagemapping.properties");
                assetMapping.load(inputStream);
                for (Map.Entry<Object, Object> entry : assetMapping.entrySet()) {
                    String path = (String) entry.getValue();
                    // Keeps the part after the last slash. For example, "/images/logo.png" gives
                    // "logo.png", and the mapping is kept only if that name is among the files
                    // listed in assets/images.
                    String fileName = path.substring(1 + path.lastIndexOf("/"));
                    if (!assetImages.contains(fileName))
                        continue;

                    assetPaths.put((String) entry.getKey(), (String) entry.getValue());
                }
                inputStream.close();

                cachedPaths.clear();
                FileInputStream indexStream = new FileInputStream(getIndexFile());
                Properties index = new Properties();
                index.load(indexStream);
                for (Map.Entry<Object, Object> entry : index.entrySet()) {
                    // Entries whose file no longer exists are skipped, so resolvePath does not
                    // return paths that were already gone at load time.
                    if (new File((String) entry.getValue()).exists()) {
                        cachedPaths.put((String) entry.getKey(), (String) entry.getValue());
                    }
                }
                indexStream.close();
            }
        } catch (Exception e) {
            // Any failure, such as an unreadable mapping or index file, leaves both maps empty
            // rather than half filled. resolvePath then only passes android_asset URLs through.
            assetPaths.clear();
            cachedPaths.clear();
        }

    }

    private void saveIndex() {
        try {
            Properties properties = new Properties();
            // Rewrites the whole index from cachedPaths.
            FileOutputStream outputStream = new FileOutputStream(getIndexFile());
            for (Map.Entry<String, String> entry : cachedPaths.entrySet()) {
                properties.setProperty(entry.getKey(), entry.getValue());
            }
            properties.store(outputStream, "index file");
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A null path is ignored. Each accepted put rewrites the whole index while holding the lock,
     * so index.dat matches the map after every call.
     */
    public void putPath(String cacheKey, String cachePath) {

        synchronized (cachedPaths) {
            if (cachePath != null) {
                cachedPaths.put(cacheKey, cachePath);
                saveIndex();
            }
        }
    }

    // Deletes cached .xml/.png files the index does not reference and drops index entries whose file is gone.
    public void pruneUnusedFiles() {
        try {
            FileInputStream inputStream = new FileInputStream(getIndexFile());
            Properties properties = new Properties();
            properties.load(inputStream);

            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            File homeDir = AppDirs.getHomeDir();
            if (homeDir.isDirectory()) {
                File[] files = homeDir.listFiles();
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    // A file whose absolute path appears as an index value is kept. Any other file
                    // is deleted only if it is a regular file ending in .xml or .png.
                    if (properties.containsValue(file.getAbsolutePath()))
                        continue;

                    if (!file.exists())
                        continue;

                    if (!file.isFile())
                        continue;

                    if ((!file.getName().endsWith(".xml")) && (!file.getName().endsWith(".png")))
                        continue;

                    file.delete();
                }

                // Removing through the values iterator also removes the key, so stale entries
                // vanish from the rewritten file. The in-memory cachedPaths map is not touched
                // here.
                Iterator<Object> iterator = properties.values().iterator();
                while (iterator.hasNext()) {
                    String path = (String) iterator.next();
                    File file = new File(path);
                    if ((file.exists()) && (file.isFile()) && ((path.endsWith(".xml")) || (path.endsWith(".png"))))
                        continue;

                    iterator.remove();
                }

                FileOutputStream outputStream = new FileOutputStream(getIndexFile());
                properties.store(outputStream, "index file");

                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * cacheKey is not used. The name is a random non-negative int plus the suffix, such as
     * "123456.xml", redrawn until no such file exists. The result is the absolute path of the new
     * empty file, or null when there is no home directory or creation fails. Unless putPath
     * records the path, pruneUnusedFiles will delete an .xml or .png file.
     */
    public String createCacheFile(String cacheKey, String suffix) {

        File dir = AppDirs.getHomeDir();
        if (dir == null) return null;

        File file;
        Random random = new Random();
        do {
            file = new File(dir, random.nextInt(Integer.MAX_VALUE) + suffix);
        } while (file.exists());
        try {
            file.createNewFile();
        } catch (IOException e) {
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * Null or empty URLs give null. A downloaded copy wins over a bundled one; an android_asset
     * URL with no mapping is returned unchanged, and any other URL gives null.
     */
    public String resolvePath(String url) {
        if (url == null || url.equals("")) {
            return null;
        }

        String result = cachedPaths.get(url);
        if (result != null) {
            return result;
        }

        result = assetPaths.get(url);
        if (result != null) {
            return result;
        }
        return url.startsWith("file:///android_asset") ? url : null;
    }
}
