package com.galladex.umahkhoir;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Holds no state; it only sets one option on the builder passed in.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Decode images as ARGB_8888
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
