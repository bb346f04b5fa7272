/*
 * Specializes the bitmap request builder to Bitmap results, building its load provider from a
 * stream loader and a file descriptor loader supplied by the caller.
 */
package com.bumptech.glide;

import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.f.b;
import com.bumptech.glide.f.e;
import com.bumptech.glide.load.b.f;
import com.bumptech.glide.load.b.g;
import com.bumptech.glide.load.b.l;
import com.bumptech.glide.load.resource.e.c;

import java.io.InputStream;

public class b_2<ModelType> extends a_2<ModelType, Bitmap> {


    private final l<ModelType, InputStream> g;
    private final l<ModelType, ParcelFileDescriptor> h;
    private final g_2 i;
    private final i.c j;

    /**
     * Returns null when both loaders are null; otherwise a null transcoder is replaced by
     * glide.a(Bitmap.class, transcodedClass), and the loaders, that transcoder and
     * glide.b(g.class, Bitmap.class) are combined into an e.
     */
    private static <A, R> e<A, g, Bitmap, R> a(g_2 glide,
                                             l<A, InputStream> streamLoader,
                                             l<A, ParcelFileDescriptor> fileDescriptorLoader,
                                             Class<R> transcodedClass,
                                             c<Bitmap, R> transcoder) {
        if (streamLoader == null && fileDescriptorLoader == null) {
            return null;
        }
        c resolvedTranscoder = transcoder == null ? glide.a(Bitmap.class, transcodedClass) : transcoder;

        b bitmapDecoder = glide.b(g.class, Bitmap.class);
        f loadProvider = new f<>(streamLoader, fileDescriptorLoader);
        return new e<>(loadProvider, resolvedTranscoder, bitmapDecoder);
    }

    b_2(e_2<ModelType, ?, ?, ?> other,
        l<ModelType, InputStream> streamLoader,
        l<ModelType, ParcelFileDescriptor> fileDescriptorLoader,
        i.c applier) {
        // Passes a null transcoder, so the lookup through other.c always supplies it.
        super(a(other.c, streamLoader, fileDescriptorLoader, Bitmap.class, null),
                Bitmap.class, other);
        this.g = streamLoader;
        this.h = fileDescriptorLoader;
        this.i = other.c;
        this.j = applier;
    }
}
