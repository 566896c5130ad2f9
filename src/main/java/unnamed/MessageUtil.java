/*
 * Shows a toast for the given duration, from either a string resource or plain text.
 */
package unnamed;

import android.content.Context;
import android.widget.Toast;

public class MessageUtil {
    public static void show(Context context, int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }

    public static void show(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }
}
