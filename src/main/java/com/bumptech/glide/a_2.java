/*
 * Builds a bitmap load request fluently on top of e_2, fixing the resource type to Bitmap while
 * leaving model and transcode types open. Each raw-typed override of an e_2 method forwards to a
 * typed method here, which calls the matching super method and returns this, so chained calls keep
 * the a_2 type. The constructor reads the values it needs from another builder's c field. The
 * package-private d() and e() hooks apply the transformations produced by b() and a().
 */
package com.bumptech.glide;

import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.b.g;
import com.bumptech.glide.load.d;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.a.c;
import com.bumptech.glide.load.resource.bitmap.f;
import com.bumptech.glide.load.resource.bitmap.h;
import com.bumptech.glide.load.resource.bitmap.o;
import com.bumptech.glide.request.b.j;

import java.io.InputStream;

public class a_2<ModelType, TranscodeType> extends e_2<ModelType, g, Bitmap, TranscodeType> {
    private final c g;
    private DecodeFormat i;
    private d<InputStream, Bitmap> j;
    private d<ParcelFileDescriptor, Bitmap> k;
    private f h = f.a_4;

    /**
     * Each b override below reaches e_2 through a typed a method that calls super.b, never this.b;
     * routing it through this.b would call the override again and recurse without end.
     */
    @Override
    public e_2 b(int width, int height) {
        return this.a(width, height);
    }

    @Override
    public e_2 b(com.bumptech.glide.load.a_2 encoder) {
        return this.a(encoder);
    }

    @Override
    public e_2 b(com.bumptech.glide.load.b_2 encoder) {
        return this.a(encoder);


    }

    @Override
    public e_2 b(d decoder) {
        return this.a(decoder);

    }

    @Override
    public e_2 b(DiskCacheStrategy strategy) {
        return this.a(strategy);
    }

    @Override
    public e_2 b(com.bumptech.glide.request.a.d animationFactory) {
        return this.a(animationFactory);
    }

    @Override
    public e_2 b(com.bumptech.glide.request.c requestListener) {
        return this.a(requestListener);
    }

    /**
     * The cast to ModelType is unchecked because of erasure, so a model of the wrong type is not
     * caught here.
     */
    @Override
    public e_2 b(Object model) {
        return this.a((ModelType) model);
    }

    @Override
    public e_2 b(boolean skip) {
        return this.a(skip);
    }

    @Override
    public e_2 b(com.bumptech.glide.load.f[] transformations) {
        return this.a(transformations);
    }

    /**
     * clone, f and c form one path: c calls super.f and casts the result back to a_2, so the copy
     * returned keeps this class's typed methods.
     */
    @Override
    public Object clone() {
        return this.c();
    }

    @Override
    public e_2 d(int resourceId) {
        return this.c(resourceId);
    }

    @Override
    public e_2 e(int resourceId) {
        return this.b(resourceId);
    }

    @Override
    public e_2 f() {
        return this.c();
    }

    @Override
    public e_2 f(int resourceId) {
        return this.a(resourceId);
    }

    /**
     * Reads two values from the other builder's c field and passes both to o and h, giving the
     * InputStream and ParcelFileDescriptor variants; g and i must be assigned first because both
     * constructions read them.
     */
    a_2(com.bumptech.glide.f.f<ModelType, g, Bitmap, TranscodeType> loadProvider, Class<TranscodeType> transcodeClass, e_2<ModelType, ?, ?, ?> other) {
        super(loadProvider, transcodeClass, other);
        this.g = other.c.a();
        this.i = other.c.g();
        this.j = new o(g, i);
        this.k = new h(g, i);
    }

    public a_2<ModelType, TranscodeType> a(d<g, Bitmap> decoder) {
        super.b(decoder);
        return this;
    }

    public a_2<ModelType, TranscodeType> a(com.bumptech.glide.load.resource.bitmap.d... transformations) {
        super.b(transformations);
        return this;
    }

    /**
     * Wraps the single object from c.c() in an array and passes it to the varargs overload; b()
     * does the same with c.d().
     */
    public a_2<ModelType, TranscodeType> a() {
        return a(new com.bumptech.glide.load.resource.bitmap.d[]{c.c()});
    }

    public a_2<ModelType, TranscodeType> b() {
        return a(new com.bumptech.glide.load.resource.bitmap.d[]{c.d()});
    }


    /**
     * This second varargs overload accepts any transformation typed for Bitmap, not only the
     * bitmap-package d type.
     */
    public a_2<ModelType, TranscodeType> a(com.bumptech.glide.load.f<Bitmap>... transformations) {
        super.b(transformations);
        return this;
    }


    public a_2<ModelType, TranscodeType> a(com.bumptech.glide.request.a.d<TranscodeType> animationFactory) {
        super.b(animationFactory);
        return this;
    }

    /**
     * The int overloads a, b and c call super f, e and d, while the overrides above map d, e and f
     * back to c, b and a, so the two pairings must stay matched.
     */
    public a_2<ModelType, TranscodeType> a(int resourceId) {
        super.f(resourceId);
        return this;
    }

    public a_2<ModelType, TranscodeType> b(int resourceId) {
        super.e(resourceId);
        return this;
    }

    public a_2<ModelType, TranscodeType> c(int resourceId) {
        super.d(resourceId);
        return this;
    }

    public a_2<ModelType, TranscodeType> a(com.bumptech.glide.request.c<? super ModelType, TranscodeType> requestListener) {
        super.b(requestListener);
        return this;
    }


    public a_2<ModelType, TranscodeType> a(boolean skip) {
        super.b(skip);
        return this;
    }


    public a_2<ModelType, TranscodeType> a(DiskCacheStrategy strategy) {
        super.b(strategy);
        return this;
    }

    public a_2<ModelType, TranscodeType> a(int width, int height) {
        super.b(width, height);
        return this;
    }

    public a_2<ModelType, TranscodeType> a(com.bumptech.glide.load.a_2<g> encoder) {
        super.b(encoder);
        return this;
    }


    public a_2<ModelType, TranscodeType> a(com.bumptech.glide.load.b_2 encoder) {
        super.b(encoder);
        return this;
    }


    public a_2<ModelType, TranscodeType> a(ModelType model) {
        super.b(model);
        return this;
    }


    public a_2<ModelType, TranscodeType> c() {
        return (a_2) super.f();
    }


    @Override
    public j<TranscodeType> a(ImageView target) {
        return super.a(target);
    }


    /**
     * d() reaches the c.d() transformation through b(), and e() reaches the c.c() one through a().
     */
    @Override
    void d() {
        this.b();
    }

    @Override
    void e() {
        this.a();
    }
}
