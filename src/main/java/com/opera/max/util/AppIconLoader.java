/*
 * Loads app icons for installed packages or APK archives, shrunk toward a 48 dp square, through a
 * lazily created singleton that holds the application context and screen metrics. Both public
 * loaders build an ApplicationInfo and pass it to loadIcon. loadIcon opens the package's resources
 * in a new AssetManager, reads the icon's bounds and gets a factor from calculateSampleSize. It
 * then either decodes a reduced bitmap or uses the package manager's own icon, with the default
 * activity icon as the last resort.
 */
package com.opera.max.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.opera.max.BoostApplication;

public class AppIconLoader {
    /**
     * Created on the first getInstance call; class initialisation runs this only once.
     */
    private static class InstanceHolder {
        public static final AppIconLoader INSTANCE = new AppIconLoader();
    }

    private final Context context = BoostApplication.getAppContext();
    /**
     * Target edge in pixels for both width and height, set once in the constructor from 48 dp.
     */
    private int iconSize = 0;
    private final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
    private final Configuration configuration = context.getResources().getConfiguration();

    private AppIconLoader() {
        iconSize = DeviceInfo.dpToPx(context, 48f);
    }

    public static AppIconLoader getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public Drawable loadInstalledIcon(String packageName) {
        Drawable icon = null;
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            icon = loadIcon(applicationInfo);
        } catch (PackageManager.NameNotFoundException _e) {}
        return icon;
    }

    public Drawable loadArchiveIcon(String archivePath) {
        Drawable icon = null;
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getPackageArchiveInfo(archivePath, PackageManager.GET_ACTIVITIES).applicationInfo;
            // Pointing both source paths at the file lets loadIcon and the package manager
            // fallback read the archive's resources.
            applicationInfo.sourceDir = archivePath;
            applicationInfo.publicSourceDir = archivePath;
            icon = loadIcon(applicationInfo);
        } catch (Exception e) {}
        return icon;
    }

    private Drawable loadIcon(ApplicationInfo applicationInfo) {
        Drawable icon = null;
        AssetManager assetManager = null;
        try {
            assetManager = AssetManager.class.newInstance();
            assetManager.getClass().getMethod("addAssetPath", String.class).invoke(assetManager, applicationInfo.publicSourceDir);
        } catch (Exception _e) {}

        try {
            Resources resources = new Resources(assetManager, displayMetrics, configuration);
            Bitmap imageBitmap = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass fills only outWidth and outHeight, without decoding pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(resources, applicationInfo.icon, options);
            int decodeSampleSize = calculateSampleSize(options, iconSize, iconSize);
            options.inSampleSize = decodeSampleSize;
            // -1 (bounds unknown) and 1 (no shrinking needed) both use the full-size icon from the
            // package manager.
            if (decodeSampleSize == -1 || decodeSampleSize == 1) {
                icon = applicationInfo.loadIcon(context.getPackageManager());
            } else {
                options.inJustDecodeBounds = false;
                imageBitmap = BitmapFactory.decodeResource(resources, applicationInfo.icon, options);
                if (imageBitmap != null) {
                    icon = new BitmapDrawable(resources, imageBitmap);
                }
            }
        } catch (Exception e) {

        } finally {
            // Closed even when decoding throws.
            if (assetManager != null) {
                assetManager.close();
            }
        }
        // Reached when decoding threw or produced no bitmap.
        if (icon == null) {
            return context.getPackageManager().getDefaultActivityIcon();
        }
        return icon;
    }

    /**
     * Returns the larger of 1 and the integer width and height ratios, or -1 when the bounds are
     * unknown. Example: 192x144 against 48x48 climbs to 4 on width and stays there, since 144/48 =
     * 3.
     */
    public int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height != -1 && width != -1) {
            while ((width / reqWidth) > inSampleSize) {
                inSampleSize++;
            }

            while ((height / reqHeight) > inSampleSize) {
                inSampleSize++;
            }
        } else {
            inSampleSize = -1;
        }

        return inSampleSize;
    }
}
