/*
 * Marks the app's Glide module, from which Glide generates the GlideApp entry point.
 */
package com.fentenex.moovz.moovz;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public class MoovzGlideModule extends AppGlideModule {
}
