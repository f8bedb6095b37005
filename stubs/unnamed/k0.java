package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

// Stand-in for AndroidX's ContextCompat.startForegroundService.
public final class k0 {
    public static void z(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
