// Stand-in for the Toasty library, which the package registry does not serve: a plain coloured Toast.
package es.dmoral.toasty;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Stand-in for the Toasty library (es.dmoral.toasty, not served by the package registry here):
 * each call makes an android.widget.Toast whose view is the message in white on the toast's colour
 * (error red, success green, warning orange, custom its tint), with the icon beside the text when
 * withIcon. The caller shows it.
 */
public class Toasty {

    public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;
    public static final int LENGTH_LONG = Toast.LENGTH_LONG;

    private static final int ERROR = Color.parseColor("#D32F2F");
    private static final int SUCCESS = Color.parseColor("#388E3C");
    private static final int WARNING = Color.parseColor("#F57C00");
    private static final int NORMAL = Color.parseColor("#353A3E");

    public static Toast error(Context context, CharSequence message, int duration, boolean withIcon) {
        return make(context, message, duration, withIcon ? android.R.drawable.ic_delete : 0, ERROR);
    }

    public static Toast error(Context context, int message, int duration, boolean withIcon) {
        return error(context, context.getString(message), duration, withIcon);
    }

    public static Toast error(Context context, CharSequence message, int duration) {
        return error(context, message, duration, true);
    }

    public static Toast success(Context context, CharSequence message, int duration, boolean withIcon) {
        return make(context, message, duration, withIcon ? android.R.drawable.checkbox_on_background : 0, SUCCESS);
    }

    public static Toast success(Context context, CharSequence message, int duration) {
        return success(context, message, duration, true);
    }

    public static Toast warning(Context context, CharSequence message, int duration) {
        return make(context, message, duration, android.R.drawable.ic_dialog_alert, WARNING);
    }

    public static Toast custom(Context context, CharSequence message, int iconRes, int tintColorRes, int duration,
                               boolean withIcon, boolean shouldTint) {
        return make(context, message, duration, withIcon ? iconRes : 0,
                shouldTint ? context.getResources().getColor(tintColorRes, context.getTheme()) : NORMAL);
    }

    // Toasty shows a null message as empty text.
    private static Toast make(Context context, CharSequence message, int duration, int iconRes, int color) {
        CharSequence text = message != null ? message : "";
        Toast toast = Toast.makeText(context, text, duration);
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(color);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setCompoundDrawablePadding(padding);
        view.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        toast.setView(view);
        return toast;
    }
}
