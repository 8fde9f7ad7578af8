// Stand-in for the ad SDK (no network, no real ad): an app-open ad. A load answers later on the
// main thread with a stand-in ad; showing one reports it shown, then dismissed.
package z1;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import x1.f_2;
import x1.l_2;
import x1.m_2;

public class a_2 {
    private l_2 contentCallback;

    public static void b(Context context, String adUnitId, f_2 request, int orientation, a_3 loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.b(new a_2()));
    }

    public void c(l_2 contentCallback) {
        this.contentCallback = contentCallback;
    }

    public void d(Activity activity) {
        if (contentCallback == null) {
            return;
        }
        l_2 callback = contentCallback;
        callback.e();
        new Handler(Looper.getMainLooper()).post(callback::b);
    }

    public abstract static class a_3 {
        /** The load failed. */
        public void a(m_2 loadAdError) {
        }

        /** An ad loaded. */
        public void b(a_2 ad) {
        }
    }
}
