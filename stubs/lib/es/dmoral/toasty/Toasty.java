// Stand-in for the Toasty library, which the package registry does not serve: plain android.widget.Toast.
package es.dmoral.toasty;

import android.content.Context;
import android.widget.Toast;

/**
 * Stand-in for the Toasty library (es.dmoral.toasty, not served by the package registry here):
 * each call makes a plain android.widget.Toast with the message; the icon, tint and style
 * arguments are accepted and not drawn. The caller shows it.
 */
public class Toasty {

    public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;
    public static final int LENGTH_LONG = Toast.LENGTH_LONG;

    public static Toast error(Context context, CharSequence message, int duration, boolean withIcon) {
        return make(context, message, duration);
    }

    public static Toast error(Context context, int message, int duration, boolean withIcon) {
        return make(context, context.getString(message), duration);
    }

    public static Toast error(Context context, CharSequence message, int duration) {
        return make(context, message, duration);
    }

    public static Toast success(Context context, CharSequence message, int duration, boolean withIcon) {
        return make(context, message, duration);
    }

    public static Toast success(Context context, CharSequence message, int duration) {
        return make(context, message, duration);
    }

    public static Toast warning(Context context, CharSequence message, int duration) {
        return make(context, message, duration);
    }

    public static Toast custom(Context context, CharSequence message, int iconRes, int tintColorRes, int duration,
                               boolean withIcon, boolean shouldTint) {
        return make(context, message, duration);
    }

    // Toasty shows a null message as empty text.
    private static Toast make(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message != null ? message : "", duration);
    }
}
