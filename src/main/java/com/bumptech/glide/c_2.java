/*
 * Fluent request builder over e_2 whose resource type is a and transcode type is b, using a_2's
 * forwarding scheme: raw e_2 overrides call typed methods that call super and return this. Its
 * constructor installs a default animation factory through c(), and the d() and e() hooks apply
 * the transformations from b() and a().
 */
package com.bumptech.glide;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.d.m;
import com.bumptech.glide.load.b.g;
import com.bumptech.glide.load.d;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.f;
import com.bumptech.glide.load.resource.a.b;
import com.bumptech.glide.load.resource.d.a;
import com.bumptech.glide.request.b.j;
import com.bumptech.glide.request.c;

public class c_2<ModelType> extends e_2<ModelType, g, a, b> {

    /**
     * As in a_2, each override must reach e_2 through a typed method that calls super; calling
     * this.b instead would loop back into the override.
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
    public e_2 b(c requestListener) {
        return this.a(requestListener);
    }

    @Override
    public e_2 b(Object model) {
        return this.a((ModelType) model);
    }

    @Override
    public e_2 b(boolean skip) {
        return this.a(skip);
    }

    @Override
    public e_2 b(f[] transformations) {
        return this.a(transformations);
    }

    /**
     * clone and f both go through g, which casts super.f back to c_2 so chained calls keep this
     * type.
     */
    @Override
    public Object clone() {
        return this.g();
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
        return this.g();
    }

    @Override
    public e_2 f(int resourceId) {
        return this.a(resourceId);
    }

    /**
     * Passes b.class as the transcode class, then calls c() so every new builder starts with a
     * request.a.a animation factory; a later a(animationFactory) goes through the same super.b.
     */
    c_2(Context context, Class<ModelType> modelClass,
        com.bumptech.glide.f.f<ModelType, g, a, b> loadProvider, g_2 glide,
        m requestTracker, com.bumptech.glide.d.g lifecycle) {
        super(context, modelClass, loadProvider, b.class, glide, requestTracker, lifecycle);

        c();
    }

    public c_2<ModelType> a(d<g, a> decoder) {
        super.b(decoder);
        return this;
    }


    /**
     * a() and b() each wrap one object, from c.e() or c.f(), into an array for the varargs
     * transformation overload.
     */
    public c_2<ModelType> a() {
        return a(new f[]{c.e()});
    }

    public c_2<ModelType> b() {
        return a(new f[]{c.f()});
    }


    public c_2<ModelType> a(f<a>... transformations) {
        super.b(transformations);
        return this;
    }

    /**
     * final because the constructor calls it: an override in a subclass such as d_2 would run
     * before that subclass's fields are assigned.
     */
    public final c_2<ModelType> c() {
        super.b(new com.bumptech.glide.request.a.a());
        return this;
    }

    public c_2<ModelType> a(com.bumptech.glide.request.a.d<b> animationFactory) {
        super.b(animationFactory);
        return this;
    }

    /**
     * The int overloads a, b and c delegate to super f, e and d, matching the d, e and f overrides
     * above.
     */
    public c_2<ModelType> a(int resourceId) {
        super.f(resourceId);
        return this;
    }

    public c_2<ModelType> b(int resourceId) {
        super.e(resourceId);
        return this;
    }

    public c_2<ModelType> c(int resourceId) {
        super.d(resourceId);
        return this;
    }

    public c_2<ModelType> a(c<? super ModelType, b> requestListener) {
        super.b(requestListener);
        return this;
    }


    public c_2<ModelType> a(DiskCacheStrategy strategy) {
        super.b(strategy);
        return this;
    }


    public c_2<ModelType> a(boolean skip) {
        super.b(skip);
        return this;
    }

    public c_2<ModelType> a(int width, int height) {
        super.b(width, height);
        return this;
    }

    public c_2<ModelType> a(com.bumptech.glide.load.a_2<g> encoder) {
        super.b(encoder);
        return this;
    }


    public c_2<ModelType> a(com.bumptech.glide.load.b_2 encoder) {
        super.b(encoder);
        return this;
    }


    public c_2<ModelType> a(ModelType model) {
        super.b(model);
        return this;
    }


    public c_2<ModelType> g() {
        return (c_2) super.f();
    }


    @Override
    public j<b> a(ImageView target) {
        return super.a(target);
    }


    @Override
    void d() {
        this.b();
    }

    @Override
    void e() {
        this.a();
    }
}
