/*
 * Loads drawables by resource id, trying the AppCompat loader first and falling back to
 * ResourcesCompat. Both public entry points go through loadDrawable. A process-wide volatile flag
 * records when the AppCompat classes are missing at runtime, so later calls skip that attempt. A
 * given theme is applied by wrapping the context for AppCompat, or passed straight to
 * ResourcesCompat.
 */
package compat.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

public final class ResourceDrawables {
    private static volatile boolean vectorCompatEnabled = true;

    public static Drawable getDrawableWithTheme(Context context, int resId, Resources.Theme theme) {
        return loadDrawable(context, context, resId, theme);
    }

    public static Drawable getDrawable(Context context, Context resourceContext, int resId) {
        return loadDrawable(context, resourceContext, resId, null);
    }

    private static Drawable loadDrawable(Context context, Context resourceContext, int resId, Resources.Theme theme) {
        try {
            if (vectorCompatEnabled) {
                return loadAppCompatDrawable(resourceContext, resId, theme);
            }
        } catch (NoClassDefFoundError e) {
            // Once this is false, every later call in the process goes straight to
            // ResourcesCompat.
            vectorCompatEnabled = false;
        } catch (IllegalStateException e) {
            // An IllegalStateException is absorbed only when resourceContext belongs to a
            // different package than context. In that case ContextCompat loads the drawable
            // without a theme; otherwise the exception is rethrown.
            if (!context.getPackageName().equals(resourceContext.getPackageName())) {
                return ContextCompat.getDrawable(resourceContext, resId);
            }
            throw e;
        } catch (Resources.NotFoundException e) {
            // fall back to the compat loader below
        }
        return loadCompatDrawable(resourceContext, resId, theme == null ? resourceContext.getTheme() : theme);
    }

    private static Drawable loadCompatDrawable(Context context, int resId, Resources.Theme theme) {
        return ResourcesCompat.getDrawable(context.getResources(), resId, theme);
    }

    private static Drawable loadAppCompatDrawable(Context context, int resId, Resources.Theme theme) {
        if (theme != null) {
            context = new androidx.appcompat.view.ContextThemeWrapper(context, theme);
        }
        return androidx.appcompat.content.res.AppCompatResources.getDrawable(context, resId);
    }
}
