/*
 * Empties Picasso's in-memory cache and deletes its default disk cache directory. It sits in
 * Picasso's package to reach the package-level cache, context and createDefaultCacheDir members.
 */
package com.squareup.picasso;

import android.util.Log;

import java.io.File;

public class PicassoTools {

    public static final String LOG_TAG = "PicassoTools";
    
    public static void clearCache(Picasso picasso) {
        picasso.cache.clear();
        File cacheDir = Utils.createDefaultCacheDir(picasso.context);
        if (cacheDir.exists() && cacheDir.isDirectory()) {
            deleteTree(cacheDir);
        }
    }

    /**
     * Deletes depth-first, stopping at the first child that fails, which leaves the rest in place
     * and returns false.
     */
    private static boolean deleteTree(File node) {

        if (node.isDirectory()) {
            for (String child : node.list()) {
                if (!deleteTree(new File(node, child))) {
                    Log.e(LOG_TAG, String.format("deleteTree '%s' '%s' failed", node, child));
                    return false;
                }
            }
        }

        return node.delete();
    }
}
