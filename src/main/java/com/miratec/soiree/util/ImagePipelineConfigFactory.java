package com.miratec.soiree.util;

import android.content.Context;
import android.os.Environment;

import com.facebook.b.b.c_2;
import com.facebook.common.d.k;
import com.facebook.imagepipeline.c.s;
import com.facebook.imagepipeline.e.h;
import com.facebook.imagepipeline.g.d_2;
import com.facebook.imagepipeline.i.f;
import com.facebook.imagepipeline.i.g;

public class ImagePipelineConfigFactory {
  /**
   * A quarter of the heap limit, so a 256 MiB heap gives a 67,108,864 value.
   */
  private static final int maxMemory = (int) Runtime.getRuntime().maxMemory();
  public static final int memoryCacheSize = maxMemory / 4;

  // Progressive decoding: step two scans at a time, treat scan 5 and later as good enough
  static d_2 progressiveConfig = new d_2() {
    @Override
    public int a(int q) {
      return q + 2;
    }

    @Override
    public g b(int q) {
      return f.a(q, q >= 5,false);
    }
  };

  private static h config;

  public static h getConfig(Context ctx) {
    // Built once from the first caller's Context; later calls get that same instance whatever
    // Context they pass.
    if(config==null){
      config = buildConfig(ctx);
    }
    return config;
  }

  private static h buildConfig(Context ctx) {
    s params = new s(memoryCacheSize,
        Integer.MAX_VALUE, memoryCacheSize, Integer.MAX_VALUE, Integer.MAX_VALUE);

    k provider = new k(){

      @Override
      public Object b() {
        // Returns the same params instance on every call.
        return this.getMemoryCacheParams();
      }
      public s getMemoryCacheParams() {
        return params;
      }
    };

    c_2 internalCache = c_2.a(ctx)
        .a(ctx.getApplicationContext().getCacheDir())
        .a("xhq_image")
        .a(50L * 1024 * 1024)
        .b(10L * 1024 * 1024)
        .c(5L * 1024 * 1024)
        .a();

    c_2 diskCache = c_2.a(ctx)
        .a(Environment.getExternalStorageDirectory().getAbsoluteFile())
        .a("Soiree")
        .a(50L * 1024 * 1024)
        .b(30L * 1024 * 1024)
        .c(10L * 1024 * 1024)
        .a();

    h config = h.a(ctx)
        .a(provider)
        .a(diskCache)
        .a(progressiveConfig)
        .a(true)
        .b(internalCache).a();

    return config;
  }
}
