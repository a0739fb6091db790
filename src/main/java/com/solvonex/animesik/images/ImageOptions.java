package com.solvonex.animesik.images;

import com.bumptech.glide.load.p.j;
import com.solvonex.animesik.R;

public class ImageOptions {

    /**
     * Uses one drawable for all three image slots. RGB_565 stores 2 bytes per pixel with no alpha,
     * so a 100×100 stub takes 20,000 bytes instead of 40,000.
     */
    public static com.bumptech.glide.r.a_2<?> applyStubOptions(com.bumptech.glide.r.a_2<?> options) {
        return options
                .i(j.c)
                .o(R.drawable.stub)
                .j0(R.drawable.stub)
                .n(R.drawable.stub)
                .s0(false)
                .q(com.bumptech.glide.load.b_2.PREFER_RGB_565);
    }

    /**
     * Profile images keep ARGB_8888 (4 bytes per pixel) so transparency survives. Callers cast the
     * wildcard result back to their own type.
     */
    public static com.bumptech.glide.r.a_2<?> applyProfileOptions(com.bumptech.glide.r.a_2<?> options) {
        return options
                .i(j.c)
                .k()
                .o(R.drawable.profile_default)
                .j0(R.drawable.profile_default)
                .n(R.drawable.profile_default)
                .s0(false)
                .d()
                .q(com.bumptech.glide.load.b_2.PREFER_ARGB_8888);
    }

}
