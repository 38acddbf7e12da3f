/*
 * Supplies the bitmaps and drawables for a video control bar, found by field name in the host
 * app's generated drawable resource class. A static initializer loads that class once by
 * reflection. Each public getter then maps a fixed field name to a resource id through
 * getResourceId and decodes it from the given context's resources. Seek bar pieces become
 * nine-patch drawables, the thumb becomes a plain bitmap drawable, and the icons stay raw bitmaps.
 * With useResourceDrawables off, nothing is looked up: drawable getters return a transparent
 * ColorDrawable and bitmap getters return null.
 */
package com.qq.e.comm.plugin.o.mediacontroller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import com.qq.e.comm.managers.GDTADManager;
import com.qq.e.comm.util.GDTLogger;

import java.lang.reflect.Field;

public final class ControllerResources {

    /**
     * Set once by the static initializer. It stays null if the host app has no R$drawable class,
     * and then every getter that looks up a resource throws from getResourceId.
     */
    private static Class<?> drawableResourceClass = null;

    /**
     * ARGB colour strings over black, in the #AARRGGBB form that Android colour parsing accepts;
     * both are public and can be reassigned.
     */
    public static String DARK_SHADE_COLOR = "#80000000";
    public static String LIGHT_SHADE_COLOR = "#40000000";
    /** When false, no resource drawables are loaded and transparent/null placeholders are returned. */
    public static boolean useResourceDrawables = true;

    /**
     * Static initializers run in textual order, so this is assigned before the static block below
     * reads its package name.
     */
    private static Context appContext = GDTADManager.getInstance().getAppContext();

    /**
     * Reads the public static int field of the given name from clz by reflection; for example,
     * field "gdt_ic_play" yields the id the host build gave that drawable. A null class is treated
     * as a setup error and throws. Any reflection failure, such as a missing field, is logged and
     * -1 is returned instead.
     */
    private static int getResourceId(Class<?> clz, String field) {
        int id = -1;
        if (clz == null) {
            GDTLogger.e("getResource(null," + field + ")");
            throw new IllegalArgumentException(
                    "Resource Class is not initialized. Please make sure you have added necessary resources. Also make sure you have "
                            + appContext.getPackageName() + ".R$* configured in obfuscation. field="
                            + field);
        }
        try {
            Field f = clz.getField(field);
            // The null receiver works because R fields are static.
            id = f.getInt(null);
        } catch (Exception e) {
            GDTLogger
                    .e("getResource(" + clz.getName() + ", " + field
                            + ")");
            GDTLogger
                    .e("Error getting resource. Make sure you have copied all resources(res/drawable-) from GDTUnionDemo project to your project./ \u5982\u679c\u5f00\u53d1\u8005\u4f7f\u7528SDK\u63d0\u4f9b\u7684\u9ed8\u8ba4\u7684\u89c6\u9891\u64ad\u653e\u5668\u63a7\u5236\u6761\uff0c\u4e00\u5b9a\u8981\u628aGDTUnionDemo\u5de5\u7a0b\u4e0b\u7684res\u6587\u4ef6\u5939\u7684\u56fe\u7247\u62f7\u8d1d\u5230\u81ea\u5df1\u7684res\u6587\u4ef6\u5939\u4e2d\u3002");
            GDTLogger.e(e.getMessage());
        }
        return id;
    }

    static {
        try {
            // An app's generated drawable ids live in the nested class R$drawable under its
            // package name, so the class is resolved at run time from the context's package.
            drawableResourceClass = Class.forName(appContext.getPackageName() + ".R$drawable");
        } catch (ClassNotFoundException e) {
            GDTLogger.e(e.getMessage());
        }
    }

    private static Bitmap decodeBitmap(Context context, int resourceId) {
        return BitmapFactory.decodeResource(context.getResources(), resourceId);
    }

    /**
     * The thumb is a plain bitmap, scaled with the density of the context's resources.
     */
    public static Drawable getProgressThumb(Context context) {
        Drawable drawable = new ColorDrawable(Color.TRANSPARENT);
        if (useResourceDrawables) {
            drawable = new BitmapDrawable(context.getResources(), decodeBitmap(context,
                    getResourceId(drawableResourceClass, "gdt_ic_progress_thumb_normal")));
        }
        return drawable;
    }

    public static Drawable getSeekBarBackground(Context context) {
        Drawable drawable = new ColorDrawable(Color.TRANSPARENT);
        if (useResourceDrawables) {
            drawable = createNinePatch(context,
                    getResourceId(drawableResourceClass, "gdt_ic_seekbar_background"));
        }
        return drawable;
    }

    /**
     * Builds a stretchable drawable from the nine-patch chunk carried in the decoded bitmap, with
     * an empty Rect as zero padding.
     */
    private static Drawable createNinePatch(Context context, int id) {
        Bitmap bitmap = decodeBitmap(context, id);
        // A missing drawable leaves the bar transparent, as when resource drawables are off.
        if (bitmap == null) {
            return new ColorDrawable(Color.TRANSPARENT);
        }
        return new NinePatchDrawable(context.getResources(), bitmap, bitmap.getNinePatchChunk(),
                new Rect(), null);
    }

    public static Drawable getSeekBarProgress(Context context) {
        Drawable drawable = new ColorDrawable(Color.TRANSPARENT);
        if (useResourceDrawables) {
            drawable = createNinePatch(context,
                    getResourceId(drawableResourceClass, "gdt_ic_seekbar_progress"));
        }
        return drawable;
    }

    /**
     * Every icon getter follows this pattern: one fixed field name, decoded to a raw Bitmap, or
     * null when resource drawables are off.
     */
    public static Bitmap getPlayIcon(Context context) {
        Bitmap bitmap = null;
        if (useResourceDrawables) {
            bitmap = decodeBitmap(context, getResourceId(drawableResourceClass, "gdt_ic_play"));
        }
        return bitmap;
    }

    public static Bitmap getPauseIcon(Context context) {
        Bitmap bitmap = null;
        if (useResourceDrawables) {
            bitmap = decodeBitmap(context, getResourceId(drawableResourceClass, "gdt_ic_pause"));
        }
        return bitmap;
    }

    public static Bitmap getVolumeOnIcon(Context context) {
        Bitmap bitmap = null;
        if (useResourceDrawables) {
            bitmap = decodeBitmap(context,
                    getResourceId(drawableResourceClass, "gdt_ic_volume_on"));
        }
        return bitmap;
    }

    public static Bitmap getVolumeOffIcon(Context context) {
        Bitmap bitmap = null;
        if (useResourceDrawables) {
            bitmap = decodeBitmap(context,
                    getResourceId(drawableResourceClass, "gdt_ic_volume_off"));
        }
        return bitmap;
    }

    public static Bitmap getBackIcon(Context context) {
        Bitmap bitmap = null;
        if (useResourceDrawables) {
            bitmap = decodeBitmap(context, getResourceId(drawableResourceClass, "gdt_ic_back"));
        }
        return bitmap;
    }

    public static Bitmap getEnterFullscreenIcon(Context context) {
        Bitmap bitmap = null;
        if (useResourceDrawables) {
            bitmap = decodeBitmap(context,
                    getResourceId(drawableResourceClass, "gdt_ic_enter_fullscreen"));
        }
        return bitmap;
    }

    public static Bitmap getExitFullscreenIcon(Context context) {
        Bitmap bitmap = null;
        if (useResourceDrawables) {
            bitmap = decodeBitmap(context,
                    getResourceId(drawableResourceClass, "gdt_ic_exit_fullscreen"));
        }
        return bitmap;
    }

    public static Bitmap getReplayIcon(Context context) {
        Bitmap bitmap = null;
        if (useResourceDrawables) {
            bitmap = decodeBitmap(context, getResourceId(drawableResourceClass, "gdt_ic_replay"));
        }
        return bitmap;
    }
    
    public static Bitmap getDownloadIcon(Context context) {
        Bitmap bitmap = null;
        if (useResourceDrawables) {
            bitmap = decodeBitmap(context, getResourceId(drawableResourceClass, "gdt_ic_download"));
        }
        return bitmap;
    }

}
