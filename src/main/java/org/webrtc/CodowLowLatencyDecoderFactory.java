package org.webrtc;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecList;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Video decoder factory that can prepare (configure and start) one hardware decoder ahead of use
 * and applies policy-supplied low-latency hints when configuring MediaCodec. Hints rejected by a
 * codec are retried without them and can be remembered through {@link HintMemory}.
 */
public final class CodowLowLatencyDecoderFactory implements VideoDecoderFactory {
  private static final String TAG = "CodowLowLatencyDecoder";

  /** Maximum age for a prepared-but-unconsumed codec. */
  public static final long PREPARED_TTL_MS = 20_000;
  /** Default size for a prepared decoder. */
  public static final int DEFAULT_PREPARED_WIDTH = 2560;
  public static final int DEFAULT_PREPARED_HEIGHT = 1440;

  /** Application-provided capability adapter supplying vendor hints for a stable codec name. */
  public interface HintPolicy {
    /** Startup hints for this codec; empty means configure without any vendor hints. */
    Map<String, Integer> hints(String codecName, boolean vendorSignalsLowLatency);
  }

  /**
   * Capability adapter from codec name to framework codec metadata. When it returns null the
   * platform codec list is searched instead.
   */
  public interface CodecLookup {
    /** Returns metadata for the codec name, or null when it is unavailable. */
    MediaCodecInfo find(String codecName);
  }

  /** Application-owned memory of hint configurations the codec rejected on this device build. */
  public interface HintMemory {
    /** Returns whether hints were rejected for this codec. */
    boolean rejected(String codecName);

    /** Records one startup hint rejection. */
    void recordRejected(String codecName);
  }

  /** A yes/no switch the application evaluates each time a decoder is configured. */
  public interface DecodePolicy {
    boolean enabled();
  }

  /**
   * Hints from two switches: {@code vendorHints} adds the vendor keys of {@code app.session.LowLatencyVendors}
   * for the codec's name prefix, {@code standardHint} adds MediaFormat's low-latency key where the codec offers
   * FEATURE_LowLatency. Which switch gates which kind of hint is a guess; the caller passes them in this order.
   */
  public CodowLowLatencyDecoderFactory(
      EglBase.Context sharedEglContext,
      DecodePolicy vendorHints,
      DecodePolicy standardHint,
      HintMemory hintMemory) {
    this(sharedEglContext, (codecName, lowLatency) -> {
      Map<String, Integer> hints = new HashMap<>();
      if (lowLatency && standardHint.enabled()) hints.put(MediaFormat.KEY_LOW_LATENCY, 1);
      if (vendorHints.enabled()) {
        String name = codecName.toLowerCase(java.util.Locale.ROOT);
        for (Object rule : app.session.LowLatencyVendors.vendorRules) {
          kotlin.Pair<?, ?> pair = (kotlin.Pair<?, ?>) rule;
          for (Object prefix : (java.util.List<?>) pair.getFirst()) {
            if (name.startsWith((String) prefix)) {
              @SuppressWarnings("unchecked")
              Map<String, Integer> keys = (Map<String, Integer>) pair.getSecond();
              hints.putAll(keys);
            }
          }
        }
      }
      return hints;
    }, null, hintMemory);
  }

  private static final long PACKED_SIZE_UNSET = 0;
  private static volatile long expectedSizeHint = PACKED_SIZE_UNSET; // set by hintExpectedSize
  private static final long VIDEO_SIZE_MAX_PIXELS = 4_259_840L; // 2560 * 1664

  /** Expected H.264 decode size. */
  public int[] expectedSize(boolean forCapability) {
    return expectedSize("H264", forCapability);
  }

  /** Records the last configured size for a MIME type. */
  public static void recordSizeFor(
      CodowLowLatencyDecoderFactory factory, String mime, int width, int height) {
    factory.recordConfiguredSize(mime, width, height);
  }

  /** Whether a prepared decoder can be adopted for this configure call. */
  public static boolean adoptable(
      String preparedMime,
      int preparedWidth,
      int preparedHeight,
      String mime,
      int width,
      int height,
      boolean hasSurface,
      boolean hasCrypto,
      int flags) {
    return flags == 0
        && hasSurface
        && !hasCrypto
        && preparedMime.equals(mime)
        && preparedWidth == width
        && preparedHeight == height;
  }

  /** Claims the prepared decoder if it matches the codec name and MIME type. */
  public static Prepared takePreparedFor(
      CodowLowLatencyDecoderFactory factory, String codecName, String mimeType) {
    return factory.takePrepared(codecName, mimeType);
  }

  private final EglBase.Context sharedEglContext;
  private final HintPolicy hintPolicy;
  private final CodecLookup codecLookup;
  private final HintMemory hintMemory;
  private final HardwareVideoDecoderFactory decoderFactory;
  private final AtomicReference<Prepared> preparedStandby = new AtomicReference<>();

  // Serializes preparation generations with begin/discard, so a preparation from an older
  // generation cannot install its decoder.
  private final Object preparationLock = new Object();
  private long preparationGeneration;

  /** Last configured size per MIME type, packed by {@link #packSize}. */
  private final ConcurrentHashMap<String, Long> lastConfiguredSizes = new ConcurrentHashMap<>();
  private volatile VideoCodecInfo[] hevcSupport;

  /** Calls the four-argument constructor with the supplied hint policy and no optional adapters. */
  public CodowLowLatencyDecoderFactory(
      EglBase.Context sharedEglContext, HintPolicy hintPolicy) {
    this(sharedEglContext, hintPolicy, null, null);
  }

  /**
   * Creates a low-latency decoder factory.
   *
   * @param hintPolicy startup-hint policy.
   * @param codecLookup optional capability adapter from codec name to codec metadata.
   * @param hintMemory optional application-owned memory of rejected startup hints.
   */
  public CodowLowLatencyDecoderFactory(
      EglBase.Context sharedEglContext,
      HintPolicy hintPolicy,
      CodecLookup codecLookup,
      HintMemory hintMemory) {
    this.sharedEglContext = sharedEglContext;
    this.hintPolicy = hintPolicy;
    this.codecLookup = codecLookup;
    this.hintMemory = hintMemory;
    decoderFactory = new HardwareVideoDecoderFactory(sharedEglContext);
  }

  /** Prefers the explicit size hint over the remembered configured size. */
  public static long preferredLast(long liveCanvasPacked, long codecMemoryPacked) {
    return liveCanvasPacked != PACKED_SIZE_UNSET ? liveCanvasPacked : codecMemoryPacked;
  }

  /** Supported codecs including the inspected HEVC formats. */
  @Override
  public VideoCodecInfo[] getSupportedCodecs() {
    return getSupportedCodecs(true);
  }

  /** Hardware codecs, with H265 replaced by the inspected HEVC formats when allowed. */
  public VideoCodecInfo[] getSupportedCodecs(boolean hardwareHevcPossible) {
    ArrayList<VideoCodecInfo> out = new ArrayList<>();
    for (VideoCodecInfo ci : decoderFactory.getSupportedCodecs()) {
      // Non-H265 codecs pass through. The H265 entry is replaced by one entry per inspected tier,
      // or by none when no tier reaches level-id 150.
      if (!ci.name.equalsIgnoreCase("H265")) {
        out.add(ci);
        continue;
      }
      if (!hardwareHevcPossible) continue;
      java.util.Collections.addAll(out, getHevcFormats());
    }
    return out.toArray(new VideoCodecInfo[0]);
  }

  /** Sets a size hint that takes precedence over remembered sizes; a non-positive size clears it. */
  public static void hintExpectedSize(int width, int height) {
    // The hint is static and so shared by all factory instances. preferredLast lets it win over
    // each factory's remembered sizes.
    expectedSizeHint =
        (width > 0 && height > 0) ? packSize(width, height) : PACKED_SIZE_UNSET;
  }

  /** Prepares an H.264 decoder of the given size in a new preparation generation. */
  public boolean prepare(int width, int height) {
    return prepare(
        new VideoCodecInfo("H264", java.util.Collections.emptyMap(), java.util.Collections.emptyList()),
        width,
        height);
  }

  /** Prepares a decoder for the codec in a new preparation generation. */
  public boolean prepare(VideoCodecInfo codecInfo, int width, int height) {
    return prepare(codecInfo, width, height, beginPreparation());
  }

  /**
   * Starts a new preparation generation, releasing any prepared decoder, and returns its id.
   */
  public long beginPreparation() {
    long generation;
    Prepared discarded;
    synchronized (preparationLock) {
      // The generation is bumped under the same lock as the install check, so any preparation
      // begun earlier can no longer store its decoder.
      generation = ++preparationGeneration;
      discarded = preparedStandby.getAndSet(null);
    }
    // Release happens outside the lock, so codec teardown does not block threads waiting on
    // preparationLock.
    if (discarded != null) discarded.release();
    return generation;
  }

  /** Releases the prepared decoder and invalidates pending preparations. */
  public void discardPrepared() {
    Prepared discarded;
    synchronized (preparationLock) {
      ++preparationGeneration;
      discarded = preparedStandby.getAndSet(null);
    }
    if (discarded != null) discarded.release();
  }

  /**
   * Creates, configures and starts a decoder on a placeholder surface and stores it for later
   * adoption. Returns true only if it was stored for the given, still current generation.
   */
  public boolean prepare(
      VideoCodecInfo codecInfo, int width, int height, long preparationGeneration) {
    codecInfo = canonical(codecInfo);
    if (sharedEglContext == null) {
      return false;
    }
    if (width <= 0 || height <= 0 || !supportedHevc(codecInfo)) return false;
    synchronized (preparationLock) {
      // This early check skips the costly codec setup when a newer beginPreparation or
      // discardPrepared already ran. It is repeated at install because those can run while the
      // codec is being started.
      if (preparationGeneration != this.preparationGeneration) return false;
    }
    MediaCodec codec = null;
    SurfaceTexture placeholderTexture = null;
    Surface placeholderSurface = null;
    try {
      final VideoCodecMimeType type =
          VideoCodecMimeType.valueOf(codecInfo.getName());
      // Only H.264 and HEVC decoders are prepared ahead.
      if (type != VideoCodecMimeType.H264 && type != VideoCodecMimeType.H265) return false;
      final VideoDecoder selected = decoderFactory.createDecoder(codecInfo);
      if (!(selected instanceof AndroidVideoDecoder)) return false;
      final String codecName = selected.getImplementationName();
      MediaCodecInfo codecInfoLookup =
          codecLookup == null ? null : codecLookup.find(codecName);
      if (codecInfoLookup == null) codecInfoLookup = findCodecForName(codecName);
      if (codecInfoLookup == null) return false;
      final CodecCapabilities caps = codecInfoLookup.getCapabilitiesForType(type.mimeType());
      // FEATURE_LowLatency exists only from Android R, so older releases always report false.
      final boolean lowLatencySupported =
          android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R
              && caps.isFeatureSupported(CodecCapabilities.FEATURE_LowLatency);
      final Map<String, Integer> hints = effectiveHints(codecName, lowLatencySupported);
      // The placeholder gives configure an output surface before the real one exists; its buffer
      // size matches the prepared size.
      placeholderTexture = new SurfaceTexture(false);
      placeholderTexture.setDefaultBufferSize(width, height);
      placeholderSurface = new Surface(placeholderTexture);
      codec = MediaCodec.createByCodecName(codecName);
      MediaFormat configuration =
          MediaFormat.createVideoFormat(type.mimeType(), width, height);
      configureWithHints(codec, configuration, placeholderSurface, hints, hintMemory);
      codec.start();
      Prepared prepared =
          new Prepared(
              codec,
              codecName,
              type.mimeType(),
              width,
              height,
              placeholderTexture,
              placeholderSurface,
              android.os.SystemClock.elapsedRealtime());
      boolean installed = false;
      synchronized (preparationLock) {
        if (preparationGeneration == this.preparationGeneration) {
          // compareAndSet against null keeps an already stored decoder in place. A decoder that
          // loses either race is released below, so only the stored one keeps a codec.
          installed = preparedStandby.compareAndSet(null, prepared);
        }
      }
      if (!installed) {
        prepared.release();
        return false;
      }
      Logging.d(TAG, "prepared " + codecName + " mime=" + type.mimeType() + " " + width + "x" + height);
      return true;
    } catch (Throwable t) {
      Logging.w(TAG, "decoder prepare skipped: " + t.getClass().getSimpleName());
      if (codec != null) {
        try {
          codec.release();
        } catch (RuntimeException ignored) {
        }
      }
      if (placeholderSurface != null) {
        placeholderSurface.release();
      }
      if (placeholderTexture != null) {
        placeholderTexture.release();
      }
      return false;
    }
  }

  /**
   * Returns {width, height}: 3840x2160 when forCapability, else the packed size if it fits the
   * pixel budget, else 2560x1440.
   */
  public static int[] expectedSize(boolean forCapability, long limit) {
    if (forCapability) return new int[] {3840, 2160};
    int w = (int) (limit >>> 32);
    int h = (int) limit;
    // limit > 0 rejects unset and any packed value whose width has the sign bit set. 1920x1080
    // (2,073,600 pixels) is returned as is. 3840x2160 (8,294,400) exceeds the 4,259,840 budget and
    // falls back to 2560x1440.
    if (limit > PACKED_SIZE_UNSET
        && w > 0
        && h > 0
        && (long) w * h <= VIDEO_SIZE_MAX_PIXELS) {
      return new int[] {w, h};
    }
    return new int[] {2560, 1440};
  }

  public static long packSize(int width, int height) {
    // Width goes in the upper 32 bits and height in the lower. The height is masked so a negative
    // height cannot sign-extend over the width; 1920x1080 packs to (1920 << 32) | 1080. Zero is
    // reserved as unset, which a positive size never produces.
    return ((long) width << 32) | (height & 0xffffffffL);
  }

  /** Lists the profile-1 H265 formats, per tier, that the hardware HEVC decoder supports. */
  private VideoCodecInfo[] inspectHevcFormats() {
    ArrayList<VideoCodecInfo> found = new ArrayList<>();
    try {
      final VideoDecoder probe =
          decoderFactory.createDecoder(
              new VideoCodecInfo("H265", java.util.Collections.emptyMap(), java.util.Collections.emptyList()));
      if (!(probe instanceof AndroidVideoDecoder)) return new VideoCodecInfo[0];
      MediaCodecInfo info = findCodecForName(probe.getImplementationName());
      // Software-only or non-accelerated HEVC decoders report no formats.
      if (info == null || info.isSoftwareOnly() || !info.isHardwareAccelerated()) {
        return new VideoCodecInfo[0];
      }
      final CodecCapabilities capabilities = info.getCapabilitiesForType(VideoCodecMimeType.H265.mimeType());
      final android.media.MediaCodecInfo.VideoCapabilities video =
          capabilities.getVideoCapabilities();
      if (video == null) return new VideoCodecInfo[0];
      int[][] levels = new int[capabilities.profileLevels.length][2];
      for (int i = 0; i < levels.length; ++i) {
        levels[i][0] = capabilities.profileLevels[i].profile;
        levels[i][1] = capabilities.profileLevels[i].level;
      }
      // Both sizes must be supported for any HEVC format to be reported. 4K60 only raises the cap
      // from 150 to 153.
      final boolean section21 =
          video.areSizeAndRateSupported(3840, 2160, 30)
              && video.areSizeAndRateSupported(2560, 1664, 60);
      final boolean area4k60 = video.areSizeAndRateSupported(3840, 2160, 60);
      for (int tier = 0; tier <= 1; ++tier) {
        int level = hevcMaximumLevel(levels, section21, area4k60, tier);
        if (level == 0) continue;
        HashMap<String, String> fmtp = new HashMap<>();
        fmtp.put("profile-id", "1");
        fmtp.put("tier-flag", Integer.toString(tier));
        fmtp.put("level-id", Integer.toString(level));
        found.add(new VideoCodecInfo("H265", java.util.Collections.unmodifiableMap(fmtp), java.util.Collections.emptyList()));
      }
    } catch (RuntimeException e) {
      Logging.w(TAG, "HEVC capability unavailable: " + e.getClass().getSimpleName());
    }
    return found.toArray(new VideoCodecInfo[0]);
  }

  /**
   * Highest HEVC Main-profile level-id advertised for the tier, capped at 5.0 (150), or at 5.1
   * (153) when 4K60 is supported. Tier 1 only counts high-tier levels. Returns 0 when 4K30 is not
   * supported or the result is below level 5.
   */
  public static int hevcMaximumLevel(
      int[][] profileLevels, boolean canonical4K30, boolean smooth4K60, int tier) {
    if (!canonical4K30 || tier < 0 || tier > 1) return 0;
    int[] levels = {30, 60, 63, 90, 93, 120, 123, 150, 153, 156, 180, 183, 186};
    int highest = 0;
    for (int[] pl : profileLevels) {
      // Only profile-1 entries whose level field has exactly one bit set are counted. A zero,
      // negative or multi-bit level is skipped.
      if (pl.length != 2 || pl[0] != 1 || pl[1] <= 0 || (pl[1] & (pl[1] - 1)) != 0) continue;
      int bit = Integer.numberOfTrailingZeros(pl[1]);
      int index = bit / 2;
      // Each pair of bits maps to one entry of levels. Tier 0 takes both bits of a pair, tier 1
      // only the odd one. For example, 1<<16 gives bit 16 and index 8, so level-id 153; tier 1
      // skips it, but 1<<17 maps to the same 153.
      if (index >= levels.length || tier == 1 && bit % 2 == 0) continue;
      // With bit 16 and smooth4K60 false, min(153, 150) gives 150; with it true, 153 stays. No
      // level above 153 is ever reported.
      int allowed = Math.min(levels[index], smooth4K60 ? 153 : 150);
      highest = Math.max(highest, allowed);
    }
    // A best level below 150 reports nothing. For example, a codec topping out at bit 12 (level-id
    // 123) yields 0, and that tier gets no format.
    return highest >= 150 ? highest : 0;
  }

  private static MediaCodecInfo findCodecForName(String codecName) {
    for (MediaCodecInfo codecInfo :
        new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
      if (!codecInfo.isEncoder() && codecInfo.getName().equals(codecName)) return codecInfo;
    }
    return null;
  }

  /** Inspected HEVC formats, computed once; returns a copy. */
  public VideoCodecInfo[] getHevcFormats() {
    // Double-checked init on the volatile field runs the inspection at most once per factory, and
    // even an empty result is cached. A clone is returned so callers cannot alter the cached
    // array.
    if (hevcSupport != null) return hevcSupport.clone();
    synchronized (this) {
      if (hevcSupport == null) hevcSupport = inspectHevcFormats();
      return hevcSupport.clone();
    }
  }

  private boolean supportedHevc(VideoCodecInfo codecInfo) {
    if (!codecInfo.name.equalsIgnoreCase("H265")) return true;
    // Missing parameters default to profile 1, tier 0 and level-id 93. A bare H265 entry is
    // therefore accepted when any tier-0 format is advertised at 93 or above.
    if (!"1".equals(codecInfo.params.getOrDefault("profile-id", "1"))) return false;
    final String tier = codecInfo.params.getOrDefault("tier-flag", "0");
    final String level = codecInfo.params.getOrDefault("level-id", "93");
    // Only these strings pass, so parseInt below never sees a non-number and level-ids above 153
    // are rejected. A request for tier 0 level-id 120 passes when an inspected tier-0 format has
    // level-id 150.
    if (!java.util.Arrays.asList("30", "60", "63", "90", "93", "120", "123", "150", "153")
        .contains(level)) return false;
    for (VideoCodecInfo supported : getHevcFormats()) {
      if (tier.equals(supported.params.get("tier-flag"))
          && Integer.parseInt(level) <= Integer.parseInt(supported.params.get("level-id"))) {
        return true;
      }
    }
    return false;
  }

  @Override
  public VideoDecoder createDecoder(VideoCodecInfo codecInfo) {
    // Canonical names are needed because VideoCodecMimeType.valueOf below matches uppercase names
    // only.
    codecInfo = canonical(codecInfo);
    if (!supportedHevc(codecInfo)) return null;
    final VideoDecoder selected = decoderFactory.createDecoder(codecInfo);
    // Decoders other than AndroidVideoDecoder are returned unchanged.
    if (!(selected instanceof AndroidVideoDecoder)) return selected;
    try {
      final AndroidVideoDecoder androidDecoder = (AndroidVideoDecoder) selected;
      final String codecName = androidDecoder.getImplementationName();
      final VideoCodecMimeType type = VideoCodecMimeType.valueOf(codecInfo.getName());
      MediaCodecInfo codecInfoLookup =
          codecLookup == null ? null : codecLookup.find(codecName);
      if (codecInfoLookup == null) codecInfoLookup = findCodecForName(codecName);
      if (codecInfoLookup == null) return selected;
      final CodecCapabilities caps = codecInfoLookup.getCapabilitiesForType(type.mimeType());
      final Integer decoderColorFormat =
          MediaCodecUtils.selectColorFormat(MediaCodecUtils.DECODER_COLOR_FORMATS, caps);
      // Without a usable decoder color format the wrapped decoder cannot be built, so the SDK
      // decoder is kept.
      if (decoderColorFormat == null) return selected;
      final boolean lowLatencySupported =
          android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R
              && caps.isFeatureSupported(CodecCapabilities.FEATURE_LowLatency);
      final Map<String, Integer> hints = effectiveHints(codecName, lowLatencySupported);
      // A standby decoder counts only when an EGL context is set, matching prepare, which never
      // stores one without it.
      final boolean standby = sharedEglContext != null && preparedFor(codecName, type.mimeType());
      // Without hints or a matching prepared decoder, the SDK decoder needs no wrapper and is
      // returned unchanged.
      if (hints.isEmpty() && !standby) return selected;
      MediaCodecWrapperFactory wrapperFactory =
          new HintingCodecFactory(hints, hintMemory, this, type.mimeType());
      return new AndroidVideoDecoder(wrapperFactory, codecName, type,
          decoderColorFormat, sharedEglContext);
    } catch (RuntimeException e) {
      // Low-latency codec selection is best-effort; fall back to the SDK decoder.
      Logging.w(TAG, "low-latency decoder unavailable; using the SDK decoder: "
          + e.getClass().getSimpleName());
      return selected;
    }
  }

  private boolean preparedFor(String codecName, String mimeType) {
    Prepared prepared = preparedStandby.get();
    if (prepared == null) return false;
    if (prepared.expired(android.os.SystemClock.elapsedRealtime())) {
      // Drop and release the expired decoder.
      if (preparedStandby.compareAndSet(prepared, null)) prepared.release();
      return false;
    }
    return prepared.codecName.equals(codecName) && prepared.mime.equals(mimeType);
  }

  private Prepared takePrepared(String codecName, String mimeType) {
    Prepared prepared = preparedStandby.get();
    if (prepared == null) return null;
    // Name and MIME type are checked before claiming, so a non-matching decoder stays stored.
    if (!prepared.codecName.equals(codecName) || !prepared.mime.equals(mimeType)) return null;
    while (true) {
      // The entry is claimed before the expiry check, so exactly one caller releases an expired
      // decoder. A decoder returned here is owned by the caller.
      if (preparedStandby.compareAndSet(prepared, null)) {
        if (prepared.expired(android.os.SystemClock.elapsedRealtime())) {
          prepared.release();
          return null;
        }
        return prepared;
      }
      // A failed claim means another thread took or replaced the entry. The loop gives up unless
      // the same instance is still stored.
      Prepared newer = preparedStandby.get();
      if (newer != prepared) return null;
    }
  }

  private void recordConfiguredSize(String mime, int width, int height) {
    if (mime == null || width <= 0 || height <= 0) return;
    lastConfiguredSizes.put(mime, packSize(width, height));
  }

  private Map<String, Integer> effectiveHints(
      String codecName, boolean lowLatencySupported) {
    Map<String, Integer> avail = hintPolicy.hints(codecName, lowLatencySupported);
    // A null or empty policy result means no hints. A codec remembered as rejecting hints also
    // gets none, so it is configured plainly from the start.
    if (avail == null || avail.isEmpty()) return java.util.Collections.emptyMap();
    final HintMemory memory = hintMemory;
    if (memory == null || !memory.rejected(codecName)) {
      return java.util.Collections.unmodifiableMap(avail);
    }
    Log.i(TAG, "hints skipped for " + codecName + " (rejected earlier on this device)");
    return java.util.Collections.emptyMap();
  }

  /**
   * Configures the codec with the hints added to the format. If the codec rejects them, the
   * rejection is recorded in the memory and the codec is reset and configured without hints.
   */
  private static void configureWithHints(MediaCodec codec, MediaFormat format,
      Surface surface, Map<String, Integer> hints, HintMemory memory) {
    if (hints.isEmpty()) {
      codec.configure(format, surface, null, 0);
      return;
    }
    // The copy is taken before the hints change format in place. On rejection the codec is reset
    // and configured with this copy; a failure of that second configure propagates.
    MediaFormat clean = HintingCodec.plainCopy(format);
    for (Map.Entry<String, Integer> e : hints.entrySet()) {
      format.setInteger(e.getKey(), e.getValue());
    }
    try {
      codec.configure(format, surface, null, 0);
      Logging.d(TAG, "configured " + codec.getName() + " hints=" + hints.keySet());
    } catch (RuntimeException configureFailed) {
      Logging.w(TAG, "hints rejected by " + codec.getName() + "; configuring without hints");
      try {
        if (memory != null) {
          memory.recordRejected(codec.getName());
          Log.w(TAG, "hints rejected by " + codec.getName()
              + "; remembered for this device build");
        }
      } catch (RuntimeException ignored) {
        // Bookkeeping never takes down the configure we are about to perform.
      }
      codec.reset();
      codec.configure(clean, surface, null, 0);
    }
  }

  private static VideoCodecInfo canonical(VideoCodecInfo codecInfo) {
    // Only H264 and H265 are rebuilt, with the name uppercased and an empty list. Other codec
    // infos pass through unchanged.
    if (!codecInfo.name.equalsIgnoreCase("H264") && !codecInfo.name.equalsIgnoreCase("H265")) {
      return codecInfo;
    }
    return new VideoCodecInfo(
        codecInfo.name.toUpperCase(java.util.Locale.ROOT),
        codecInfo.params,
        java.util.Collections.emptyList());
  }

  /** Expected decode size for a codec type, from the size hint or the last configured size. */
  public int[] expectedSize(String mime, boolean forCapability) {
    // The argument is a codec name such as "H264", mapped to the MIME type that keys
    // lastConfiguredSizes. An unknown name makes valueOf throw IllegalArgumentException.
    String canonicalMime = VideoCodecMimeType.valueOf(
        mime.toUpperCase(java.util.Locale.ROOT)).mimeType();
    return expectedSize(forCapability,
        preferredLast(expectedSizeHint,
            lastConfiguredSizes.getOrDefault(canonicalMime, PACKED_SIZE_UNSET)));
  }

  public static final class Prepared {
    final MediaCodec codec;
    final String codecName;
    final String mime;
    final int width;
    final int height;
    final SurfaceTexture texture;
    final Surface placeholder;
    final long createdElapsedRealtimeMs;

    public Prepared(MediaCodec codec, String codecName, String mime, int w, int h,
             SurfaceTexture texture, Surface placeholder, long createdElapsedRealtimeMs) {
      this.codec = codec;
      this.codecName = codecName;
      this.mime = mime;
      this.width = w;
      this.height = h;
      this.texture = texture;
      this.placeholder = placeholder;
      this.createdElapsedRealtimeMs = createdElapsedRealtimeMs;
    }

    public boolean expired(long nowElapsedRealtimeMs) {
      long age = nowElapsedRealtimeMs - createdElapsedRealtimeMs;
      // A creation time later than now also counts as expired, so a bad timestamp cannot keep a
      // decoder alive past the TTL.
      return age >= PREPARED_TTL_MS || nowElapsedRealtimeMs < createdElapsedRealtimeMs;
    }

    public void release() {
      // Each step swallows its own failure, so the placeholder surface and texture are still
      // released.
      try { codec.stop(); } catch (RuntimeException ignored) {}
      try { codec.release(); } catch (RuntimeException ignored) {}
      releasePlaceholder();
    }

    /** Adopted path: the codec now owns the real Surface, only the placeholder goes away. */
    public void releasePlaceholder() {
      placeholder.release();
      texture.release();
    }
  }

  /**
   * MediaCodec wrapper that adopts a prepared decoder when the configure call matches it;
   * otherwise it configures with the hints and, if they are rejected, again without them.
   */
  public static final class HintingCodec implements MediaCodecWrapper {
    private final CodowLowLatencyDecoderFactory owner;
    private final MediaCodec codec;
    private final Map<String, Integer> hints;
    private final HintMemory memory;
    private Prepared prepared;
    private boolean startedAhead;

    public HintingCodec(MediaCodec codec, Map<String, Integer> hints,
                        HintMemory memory, Prepared prepared,
                        CodowLowLatencyDecoderFactory owner) {
      this.codec = codec;
      this.hints = hints;
      this.memory = memory;
      this.prepared = prepared;
      this.owner = owner;
    }

    /** Copy of the format with only MIME type, size and color format. */
    public static MediaFormat plainCopy(MediaFormat format) {
      MediaFormat clean = MediaFormat.createVideoFormat(format.getString(MediaFormat.KEY_MIME),
          format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
      if (format.containsKey(MediaFormat.KEY_COLOR_FORMAT)) {
        clean.setInteger(MediaFormat.KEY_COLOR_FORMAT,
            format.getInteger(MediaFormat.KEY_COLOR_FORMAT));
      }
      return clean;
    }

    @Override
    public void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
      if (format.containsKey(MediaFormat.KEY_WIDTH) && format.containsKey(MediaFormat.KEY_HEIGHT)) {
        // The size is recorded before adoption is decided, so it is remembered whether or not the
        // prepared decoder is used.
        recordSizeFor(
            owner,
            format.getString(MediaFormat.KEY_MIME),
            format.getInteger(MediaFormat.KEY_WIDTH),
            format.getInteger(MediaFormat.KEY_HEIGHT));
      }
      // The prepared decoder is offered only to the first configure call. Later configures on this
      // wrapper take the normal path.
      Prepared prepared = this.prepared;
      this.prepared = null;
      if (prepared != null) {
        boolean adoptable = adoptable(
            prepared.mime,
            prepared.width,
            prepared.height,
            format.getString(MediaFormat.KEY_MIME),
            format.getInteger(MediaFormat.KEY_WIDTH),
            format.getInteger(MediaFormat.KEY_HEIGHT),
            surface != null,
            crypto != null,
            flags);
        if (adoptable) {
          try {
            // The prepared codec is already configured and started on the placeholder. Switching
            // its output surface lets it be used without a new configure.
            codec.setOutputSurface(surface);
          } catch (RuntimeException adoptFailed) {
            Logging.w(TAG, "prepared decoder surface switch failed; configuring normally");
            adoptable = false;
          }
        } else {
          Logging.d(TAG, "prepared decoder size differs; configuring normally");
        }
        if (adoptable) {
          // The placeholder is released only after the switch succeeded, since until then the
          // codec still renders into it.
          prepared.releasePlaceholder();
          // The codec is already running, so the decoder's next start() must be skipped.
          startedAhead = true;
          Logging.d(TAG, "adopted prepared " + codec.getName() + " "
              + prepared.width + "x" + prepared.height);
          return;
        }
        // reset returns the started codec to the uninitialized state, which the configure below
        // requires.
        codec.reset();
        prepared.releasePlaceholder();
      }
      // Hints are applied only when flags is 0. With any other flags the format is configured
      // unchanged.
      if (flags == 0 && !hints.isEmpty()) {
        // The clean copy is taken before the hints are written, because format is changed in
        // place. It keeps only MIME type, size and color format.
        MediaFormat clean = plainCopy(format);
        for (Map.Entry<String, Integer> e : hints.entrySet()) {
          format.setInteger(e.getKey(), e.getValue());
        }
        try {
          codec.configure(format, surface, crypto, flags);
          Logging.d(TAG, "configured " + codec.getName() + " hints=" + hints.keySet());
        } catch (RuntimeException configureFailed) {
          Logging.w(TAG, "hints rejected by " + codec.getName()
              + "; configuring without hints");
          try {
            if (memory != null) {
              memory.recordRejected(codec.getName());
              Log.w(TAG, "hints rejected by " + codec.getName()
                  + "; remembered for this device build");
            }
          } catch (RuntimeException ignored) {
            // Bookkeeping never takes down the configure that follows.
          }
          // After a failed configure the codec is reset so it can be configured again, this time
          // with the clean copy.
          codec.reset();
          codec.configure(clean, surface, crypto, flags);
        }
        return;
      }
      codec.configure(format, surface, crypto, flags);
    }

    // --- Pure delegation. ---
    @Override
    public void setParameters(Bundle params) { codec.setParameters(params); }
    @Override
    public ByteBuffer getOutputBuffer(int index) { return codec.getOutputBuffer(index); }
    @Override
    public ByteBuffer getInputBuffer(int index) { return codec.getInputBuffer(index); }
    @Override
    public void flush() { codec.flush(); }
    @Override
    public void stop() { codec.stop(); }
    @Override
    public void start() {
      // Only the first start after adoption is skipped. Later starts, for example after stop(),
      // reach the codec.
      if (startedAhead) {
        startedAhead = false;
        return;
      }
      codec.start();
    }
    @Override
    public void queueInputBuffer(int index, int offset, int size,
                                 long presentationTimeUs, int flags) {
      codec.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }
    @Override
    public int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
      return codec.dequeueOutputBuffer(info, timeoutUs);
    }
    @Override
    public void releaseOutputBuffer(int index, boolean render) {
      codec.releaseOutputBuffer(index, render);
    }
    @Override
    public MediaFormat getOutputFormat() { return codec.getOutputFormat(); }
    @Override
    public int dequeueInputBuffer(long timeoutUs) { return codec.dequeueInputBuffer(timeoutUs); }
    @Override
    public void release() { codec.release(); }
    @Override
    public MediaCodecInfo getCodecInfo() { return codec.getCodecInfo(); }
    @Override
    public MediaFormat getInputFormat() { return codec.getInputFormat(); }
    @Override
    public MediaFormat getOutputFormat(int index) { return codec.getOutputFormat(index); }
    @Override
    public Surface createInputSurface() { return codec.createInputSurface(); }
  }

  /** Creates HintingCodecs, handing over a matching prepared decoder when one is stored. */
  public static final class HintingCodecFactory
      implements org.webrtc.MediaCodecWrapperFactory {
    private final Map<String, Integer> hints;
    private final HintMemory memory;
    private final CodowLowLatencyDecoderFactory owner;
    private final String mime;

    public HintingCodecFactory(Map<String, Integer> hints, HintMemory memory,
        CodowLowLatencyDecoderFactory owner, String mime) {
      this.hints = hints;
      this.memory = memory;
      this.owner = owner;
      this.mime = mime;
    }

    @Override
    public MediaCodecWrapper createByCodecName(String name) throws java.io.IOException {
      final Prepared claimed = takePreparedFor(owner, name, mime);
      if (claimed != null) return new HintingCodec(claimed.codec, hints, memory, claimed, owner);
      return new HintingCodec(MediaCodec.createByCodecName(name), hints, memory, null, owner);
    }
  }
}
