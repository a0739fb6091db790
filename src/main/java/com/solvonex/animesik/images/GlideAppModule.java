package com.solvonex.animesik.images;

import android.content.Context;

import com.bumptech.glide.load.p.b0.f_2;
import com.bumptech.glide.load.p.b0.g_2;

public final class GlideAppModule extends com.bumptech.glide.p.a_2 {

    @Override
    public void b(Context context, com.bumptech.glide.d_2 builder) {
        // 10 MB memory cache, 50 MB disk cache
        builder.c(new g_2(10485760));
        // 52428800 = 50 × 1024 × 1024 bytes; the value above is 10 × 1024 × 1024 = 10485760.
        builder.b(new f_2(context, 52428800));
    }

}
