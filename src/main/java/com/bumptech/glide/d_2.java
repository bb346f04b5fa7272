/*
 * Extends c_2 with a load provider built from a stream loader and a file descriptor loader, and
 * keeps those loaders so h() can start a bitmap builder from the same source.
 */
package com.bumptech.glide;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.d.m;
import com.bumptech.glide.f.b;
import com.bumptech.glide.f.e;
import com.bumptech.glide.load.b.f;
import com.bumptech.glide.load.b.g;
import com.bumptech.glide.load.b.l;
import com.bumptech.glide.load.resource.d.a;
import com.bumptech.glide.load.resource.e.c;

import java.io.InputStream;

public class d_2<ModelType> extends c_2<ModelType> {
    private final l<ModelType, InputStream> g;
    private final l<ModelType, ParcelFileDescriptor> h;
    private final i.c i;

    /**
     * Same assembly as b_2's helper but generic in the resource class: null if both loaders are
     * null, otherwise the transcoder falls back to glide.a(resourceClass, transcodedClass) and the
     * decoder comes from glide.b(g.class, resourceClass).
     */
    private static <A, Z, R> e<A, g, Z, R> a(g_2 glide,
                                            l<A, InputStream> streamLoader,
                                            l<A, ParcelFileDescriptor> fileDescriptorLoader,
                                            Class<Z> resourceClass,
                                            Class<R> transcodedClass,
                                            c<Z, R> transcoder) {
        if (streamLoader == null && fileDescriptorLoader == null) {
            return null;
        }
        c resolvedTranscoder = transcoder == null ? glide.a(resourceClass, transcodedClass) : transcoder;
        b resourceDecoder = glide.b(g.class, resourceClass);
        f loadProvider = new f<>(streamLoader, fileDescriptorLoader);
        return new e<>(loadProvider, resolvedTranscoder, resourceDecoder);
    }

    d_2(Class<ModelType> modelClass, l<ModelType, InputStream> streamLoader,
        l<ModelType, ParcelFileDescriptor> fileDescriptorLoader, Context context, g_2 glide,
        m requestTracker, com.bumptech.glide.d.g lifecycle, i.c applier) {
        // Asks for resource type a and transcode type b with no explicit transcoder, so glide
        // supplies both transcoder and decoder.
        super(context, modelClass,
                a(glide, streamLoader, fileDescriptorLoader, a.class, com.bumptech.glide.load.resource.a.b.class,
                        null),
                glide, requestTracker, lifecycle);
        this.g = streamLoader;
        this.h = fileDescriptorLoader;
        this.i = applier;
    }

    /**
     * Hands this builder and its stored loaders to a new b_2 and returns whatever the applier's a
     * makes of it.
     */
    public b_2<ModelType> h() {
        return i.a(new b_2<>(this, g, h, i));
    }
}
