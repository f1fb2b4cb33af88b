/*
 * Loader that turns a Uri into an InputStream load for the n_2 contract, and its nested factory
 * builds it with the application context. A load is produced only when both requested sizes pass
 * e1.b_2.d and the option under j0_2.d is exactly -1; b decides which Uris are accepted.
 */
package app.loader;

import android.content.Context;
import android.net.Uri;

import j1.n_2;
import j1.o_2;
import j1.r_2;

import java.io.InputStream;

import m1.j0_2;

public class UriStreamLoader  implements n_2<Uri, InputStream> {


    private final Context appContext;

    @SuppressWarnings("WeakerAccess")
    public UriStreamLoader(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * A missing option counts as not -1, and the null check also keeps the Long from being unboxed
     * when it is absent.
     */
    private boolean isFrameUnset(c1.h_2 options) {
        Long frameTimeMicros = options.c(j0_2.d);
        return frameTimeMicros != null && frameTimeMicros == -1;
    }

    @Override
    public n_2.a_2<InputStream> a(Uri uri, int width, int height, c1.h_2 options) {
        n_2.a_2<InputStream> result = null;
        if (e1.b_2.d(width, height) && isFrameUnset(options)) {
            result = new n_2.a_2<>(new y1.d_2(uri), e1.c_2.g(appContext, uri));
        }
        return result;
    }

    @Override
    public boolean b(Uri uri) {
        return e1.b_2.c(uri);
    }

    /**
     * The default factory for {@link InputStream}s.
     */
    public static class UriStreamLoaderFactory implements o_2<Uri, InputStream> {
        private final Context context;

        public UriStreamLoaderFactory(Context context) {
            this.context = context;
        }

        @Override
        public n_2<Uri, InputStream> a(r_2 multiFactory) {
            return new UriStreamLoader(context);
        }
    }
}
