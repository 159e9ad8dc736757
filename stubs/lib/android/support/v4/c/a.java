// Stand-in for the support library's ContextCompat: permission check (a) and colour lookup (b).
package android.support.v4.c;

import android.content.Context;
import android.os.Process;

public class a {
    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static int b(Context context, int colorId) {
        return context.getResources().getColor(colorId, context.getTheme());
    }
}
