/*
 * Stand-in for Glide 3's GlideModule under the obfuscated name the app calls
 * (com.bumptech.glide.d.a): it hands the options on to the real GlideModule.
 */
package com.bumptech.glide.d;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.f_2;
import com.bumptech.glide.module.GlideModule;

public interface a extends GlideModule {

    void a(f_2 builder);

    @Override
    default void applyOptions(Context context, GlideBuilder builder) {
        f_2 options = new f_2(builder);
        a(options);
        options.apply();
    }

    @Override
    default void registerComponents(Context context, Glide glide) {
    }
}
