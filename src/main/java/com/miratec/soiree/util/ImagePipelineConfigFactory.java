/*
 * Builds one shared Fresco ImagePipelineConfig on first use. The bitmap memory cache is capped at
 * a quarter of the maximum heap. A main disk cache lives on external storage and a small-image
 * disk cache lives in the app's cache directory. A progressive-JPEG rule is set and downsampling
 * is enabled.
 */
package com.miratec.soiree.util;

import android.content.Context;
import android.os.Environment;

import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.common.internal.Supplier;
import com.facebook.imagepipeline.cache.MemoryCacheParams;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.decoder.ProgressiveJpegConfig;
import com.facebook.imagepipeline.image.ImmutableQualityInfo;
import com.facebook.imagepipeline.image.QualityInfo;

public class ImagePipelineConfigFactory {
  /**
   * For example, a 256 MB maximum heap gives memoryCacheSize 64 MB, which is 67,108,864 bytes.
   */
  private static final int maxMemory = (int) Runtime.getRuntime().maxMemory();
  public static final int memoryCacheSize = maxMemory / 4;

  // Progressive decoding: step two scans at a time, treat scan 5 and later as good enough
  static ProgressiveJpegConfig progressiveConfig = new ProgressiveJpegConfig() {
    @Override
    public int getNextScanNumberToDecode(int q) {
      // Starting from scan 1, the decoded scans are 3, then 5, then 7.
      return q + 2;
    }

    @Override
    public QualityInfo getQualityInfo(int q) {
      // The third argument is always false, so no scan is ever reported as full quality.
      return ImmutableQualityInfo.of(q, q >= 5,false);
    }
  };

  private static ImagePipelineConfig config;

  public static ImagePipelineConfig getConfig(Context ctx) {
    // The first caller's context builds the config. Later calls return that same object whatever
    // context they pass.
    if(config==null){
      config = buildConfig(ctx);
    }
    return config;
  }

  private static ImagePipelineConfig buildConfig(Context ctx) {
    // Caps total bytes and the eviction queue's bytes at memoryCacheSize. Entry counts and
    // per-entry size are left unbounded.
    MemoryCacheParams params = new MemoryCacheParams(memoryCacheSize,
        Integer.MAX_VALUE, memoryCacheSize, Integer.MAX_VALUE, Integer.MAX_VALUE);

    // Returns the same params object on every get, so the cache limits never change at runtime.
    Supplier<MemoryCacheParams> provider = new Supplier<MemoryCacheParams>(){

      @Override
      public MemoryCacheParams get() {
        return this.getMemoryCacheParams();
      }
      public MemoryCacheParams getMemoryCacheParams() {
        return params;
      }
    };

    DiskCacheConfig internalCache = DiskCacheConfig.newBuilder(ctx)
        .setBaseDirectoryPath(ctx.getApplicationContext().getCacheDir())
        .setBaseDirectoryName("xhq_image")
        .setMaxCacheSize(50L * 1024 * 1024)
        .setMaxCacheSizeOnLowDiskSpace(10L * 1024 * 1024)
        .setMaxCacheSizeOnVeryLowDiskSpace(5L * 1024 * 1024)
        .build();

    DiskCacheConfig diskCache = DiskCacheConfig.newBuilder(ctx)
        .setBaseDirectoryPath(Environment.getExternalStorageDirectory().getAbsoluteFile())
        .setBaseDirectoryName("Soiree")
        .setMaxCacheSize(50L * 1024 * 1024)
        .setMaxCacheSizeOnLowDiskSpace(30L * 1024 * 1024)
        .setMaxCacheSizeOnVeryLowDiskSpace(10L * 1024 * 1024)
        .build();

    return ImagePipelineConfig.newBuilder(ctx)
        .setBitmapMemoryCacheParamsSupplier(provider)
        .setMainDiskCacheConfig(diskCache)
        .setProgressiveJpegConfig(progressiveConfig)
        .setDownsampleEnabled(true)
        .setSmallImageDiskCacheConfig(internalCache).build();
  }
}
