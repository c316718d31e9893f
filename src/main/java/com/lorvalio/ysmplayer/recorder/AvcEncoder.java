/*
 * Encodes raw YUV frames to H.264 with the platform MediaCodec and hands each compressed frame to
 * a listener; by default that listener is this object, which passes frames to a native file
 * writer. initWriter picks the first encoder listing video/avc, chooses an input color format,
 * decides whether UV planes need swapping, creates the native writer unless encoderOnly is set,
 * and then calls setEncoderSize to compute padding. open configures and starts the codec and
 * launches a thread running run(), which drains output while fileOpened stays true. Callers push
 * frames through the offerEncoder methods, which drop frames until a start timestamp is set. The
 * expected order is initWriter, open, setStartTimestamp or updateStartTimestamp, offers, close,
 * destroyWriter.
 */
package com.lorvalio.ysmplayer.recorder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Holds one encoder session, and its fields are shared between the callers' threads and the drain
 * thread that open starts.
 */
@TargetApi(16)
public class AvcEncoder implements EncodedFrameListener, Runnable {
  private static String TAG = AvcEncoder.class.getName();
  
  /**
   * Static, so it is shared by all instances; each initWriter that finds an encoder overwrites it,
   * and getEncoderName reads it.
   */
  public static String lastUsedEncoderName = null;
  
  static { // load library  
    // The n_ methods below live in this library; a failure is only logged, and a later call to one
    // of them would then throw UnsatisfiedLinkError.
    try {
      System.loadLibrary("audiomixer");
    } catch (Throwable e) {
      Log.i(TAG, "loadLibrary failed: " + e.getMessage());
    }
  }

  /**
   * Defaults to this object, so encoded frames reach frameReceived below and go to the native
   * file; setFrameListener replaces it.
   */
  private EncodedFrameListener frameListener = this;
  private MediaCodec mediaCodec = null;
  /**
   * Lock shared by close and the drain loop in run, so the codec is not stopped or released in the
   * middle of a drain pass.
   */
  private Object mediaCodecSyncObj = new Object();
  private String mimeType = "video/avc";
  private String encoderName = null;
  /**
   * Selects the padding rule in calculatePadding; testColorFormat, when above zero, overrides the
   * chosen color format.
   */
  private int testMode = 0;
  private int testColorFormat = 0;
  /**
   * Raw codec-config bytes with their start codes; reset to empty on each open and put in front of
   * IDR frames once the encoder emits them.
   */
  private byte[] spsAndpps = new byte[0];
  /**
   * Output buffer reused across frames; it is replaced only when a frame plus the config bytes
   * would not fit.
   */
  byte[] outData = null;
  private boolean encoderOnly = false;
  private boolean fileOpened = false;
  private int uvPaddingSizePerLine = 0;
  private byte[] uvPaddingPerLine = null;
  private int yuvPaddingSizeTotal = 0;
  private int uvPlanePaddingSize = 0;
  private byte[] uvPlanePadding = null;
  /**
   * Wall-clock origin in milliseconds for presentation times; -1 means not started, and the drain
   * loop and all offer methods idle until it is set.
   */
  private long videoStartTimestamp = -1;
  private int outputWidth = 0;
  private int outputHeight = 0;
  private int stride = 0;
  private int sliceHeight = 0;
  private int frameRate = 0;
  /**
   * Passed both as KEY_I_FRAME_INTERVAL, which MediaCodec reads in seconds, and to the native
   * writer.
   */
  private int keyframeInterval = 5;
  private int bitrate = 800 * 1000; // 800Kbps
  /**
   * Handle returned by n_CreateVideoFileWriter; -1 when no writer exists.
   */
  private int writerId = -1;
  private int colorFormat = 0;
  /**
   * Only reported through needSwapUVPlaneOfNV12Format; the offer methods copy chroma in the order
   * given and never swap.
   */
  private boolean swapUVPlane = false;
  private BufferedOutputStream outputStream;

  /**
   * Returns false if no avc encoder exists, capabilities can't be read, no usable color format is
   * found, or the native writer can't be created. It must run before open, because open creates
   * the codec by the name found here.
   */
  public boolean initWriter(int w, int h, int frameRate, boolean encoderOnly) {  
    int numCodecs = MediaCodecList.getCodecCount();
    
    MediaCodecInfo codecInfo = null;
    // Stops at the first encoder that lists video/avc, so the order of MediaCodecList decides
    // which one is used.
    for (int i = 0; i < numCodecs && codecInfo == null; i++) {
      MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
      if (!info.isEncoder()) {
        continue;
      }
      
      String[] types = info.getSupportedTypes();
      boolean found = false;
      for (int j = 0; j < types.length && !found; j++) {
        if (types[j].equals(mimeType)) {
          found = true;
        }
      }
      if (!found) {
        continue;
      }

      codecInfo = info;
    }

    // Find a color profile that the codec supports  
    if (codecInfo == null) {
      Log.e(TAG, "codecInfo not found for: " + mimeType);
      return false;
    }

    // Set as soon as an encoder is found, even if a later step makes initWriter return false.
    encoderName = codecInfo.getName();
    lastUsedEncoderName = encoderName;
    Log.i(TAG, "Found " + encoderName + " supporting " + 
        mimeType + " encode " + codecInfo.isEncoder());
    
    colorFormat = 0;
    boolean supportSemiPlanar = false;
    boolean supportPlanar = false;
    boolean supportYCbYCr = false;
    
    MediaCodecInfo.CodecCapabilities capabilities;
    try {
      capabilities = 
          codecInfo.getCapabilitiesForType(mimeType);
    } catch (Exception ex) {
      Log.e(TAG, "Encoder " + encoderName + " getCapabilitiesForType " + 
          mimeType + " failed!");
      return false;
    }
    
    if (capabilities == null || capabilities.colorFormats == null) {
      Log.e(TAG, "Encoder " + encoderName + " getCapabilitiesForType " + 
          mimeType + " return null!");
      return false;
    }

    // Only the planar and semi-planar formats set a support flag; the other known YUV formats are
    // logged and ignored.
    for (int i = 0; 
        i < capabilities.colorFormats.length && colorFormat == 0; 
        i++) {
      int format = capabilities.colorFormats[i];
      
      switch (format) {
        case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
          Log.i(TAG, "Found supported color format: " + format);
          supportPlanar = true;
          break;
          
        case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
          Log.i(TAG, "Found other supported color format: " + format);
          break;
        
        case MediaCodecInfo.CodecCapabilities
            .COLOR_FormatYUV420PackedSemiPlanar:
          Log.i(TAG, "Found other supported color format: " + format);
          break;

        case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
          Log.i(TAG, "Found supported color format: " + format);
          supportSemiPlanar = true;
          break;
          
        case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
          Log.i(TAG, "Found other supported color format: " + format);
          break;

        default:
          Log.i(TAG, "Skipping unsupported color format: " + format);
          break;
      }
    }
    
    // Vendor-name checks come first, then semi-planar is preferred over planar. For example, an
    // encoder whose name does not contain "OMX.BRCM" and that lists both formats gets
    // COLOR_FormatYUV420SemiPlanar (21).
    if (supportYCbYCr && encoderName.contains("OMX.k3")) {
      colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYCbYCr;
    } else if (supportPlanar && encoderName.contains("OMX.BRCM")) {
      colorFormat = 
          MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
    } else if (supportSemiPlanar) {
      colorFormat = 
          MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    } else if (supportPlanar) {
      colorFormat = 
          MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
    }
    
    this.encoderOnly = encoderOnly;
    
    // Applied after the selection, so a test format wins even when no supported format was found.
    if (testColorFormat > 0) {
      colorFormat =  testColorFormat;
    }
    
    if (colorFormat == 0) {
      Log.w(TAG, "Expected color format is not supported!");
      return false;
    }
    
    // In the checks below, 21 is COLOR_FormatYUV420SemiPlanar and 25 is COLOR_FormatYCbYCr; the
    // "OMX.k3" rule applies regardless of format.
    swapUVPlane = false;
    if (encoderName.contains("OMX.k3")) {
      Log.w(TAG, "Swap UV plane!");
      swapUVPlane = true;
    } else if ((colorFormat == 21 || colorFormat == 25) &&
        encoderName.contains("OMX.SEC") && 
        Build.VERSION.SDK_INT < 18) {
      Log.w(TAG, "Swap UV plane!");
      swapUVPlane = true;
    } else if ((colorFormat == 21 || colorFormat == 25) &&
        (encoderName.contains("OMX.allwinner.") || 
        encoderName.contains("OMX.amlogic"))) {
      Log.w(TAG, "Swap UV plane!");
      swapUVPlane = true;
    }
      
    // encoderOnly is stored above before this point, so setEncoderSize below correctly skips
    // n_SetCodecInfo when there is no writer.
    if (!encoderOnly) {
      writerId = n_CreateVideoFileWriter();
      if (writerId < 0) {
        Log.e(TAG, "n_CreateVideoFileWriter return: " + writerId);
        return false;
      }
      
      Log.i(TAG, "n_CreateVideoFileWriter return: " + writerId);
    }

    // calculatePadding, called from here, needs encoderName, which is why this runs last.
    setEncoderSize(w, h, frameRate);
    
    Log.i(TAG, "Using color format " + colorFormat);
    return true;
  }

  public boolean needSwapUVPlaneOfNV12Format() {
    return swapUVPlane;
  }
  
  public static String getEncoderName() {
    return lastUsedEncoderName;
  }
  
  public int getColorFormat() {
    return colorFormat;
  }
  
  public byte[] getSpsAndPps() {
    return spsAndpps;
  }
  
  /**
   * Before initWriter, padding is not computed yet because encoderName is null, but the mode is
   * stored and used when setEncoderSize runs.
   */
  public void setTestMode(int mode) {
    testMode = mode;
    calculatePadding();
  }
  
  /**
   * Has an effect only when called before initWriter, which is where the override is applied.
   */
  public void setTestColorFormat(int colorFormat) {
    testColorFormat = colorFormat;
  }

  /**
   * Also recomputes padding and passes the new size to the native writer when one exists; open
   * reads these values when configuring the codec.
   */
  public void setEncoderSize(int w, int h, int frameRate) {
    this.outputWidth = w;
    this.outputHeight = h;
    this.stride = w;
    this.sliceHeight = h;
    this.frameRate = frameRate;
    
    calculatePadding();
    
    if (!encoderOnly) {
      n_SetCodecInfo(writerId, outputWidth, outputHeight, 
        frameRate, keyframeInterval);
    }
  }
  
  /**
   * Read only in open, so a change takes effect at the next open.
   */
  public void setBitrate(int bitrate) {
    this.bitrate = bitrate;
  }
  
  /**
   * Returns -1 when encoderOnly is set, because there is no writer to ask.
   */
  public int getVideoFps() {
    if (!encoderOnly) {
      return n_GetFps(writerId);
    }
    
    return -1;
  }

  public void destroyWriter() {
    if (!encoderOnly) {
      n_DestroyWriter(writerId);
      writerId = -1;
    }
  }
  
  /**
   * Sets the origin so that frame times continue from currentWriterTs. For example, at wall time
   * 10000 ms with currentWriterTs 2500, the origin is 7500, and a frame offered at 10040 gets 2540
   * ms.
   */
  public void updateStartTimestamp(long currentWriterTs) {
    videoStartTimestamp = System.currentTimeMillis() - currentWriterTs;
  }
  
  /**
   * Takes an absolute wall-clock time in milliseconds, compared later against
   * System.currentTimeMillis.
   */
  public void setStartTimestamp(long startTime) {
    videoStartTimestamp = startTime;
  }

  // testMode = 0, use default padding setting;  
  // testMode = 1, force per-line UV padding  
  // testMode = 2, force UV plane padding
  private void calculatePadding() {
    // Before initWriter there is no encoder name to match, so padding stays as it was.
    if (encoderName == null) {
      return;
    }
    
    Log.i(TAG, "testMode: " + testMode);
    
    // The MTK rule and testMode 1 pad every chroma row so the row width reaches the next multiple
    // of 32. For example, with width 360, the next multiple is 384, which adds (384 - 360) / 2 = 12
    // bytes per U or V row. There are outputHeight / 2 rows in each plane, so the total is
    // 12 * outputHeight.
    if (Build.VERSION.SDK_INT < 18 &&
        (encoderName.contains("OMX.MTK") && testMode == 0 || 
         testMode == 1)) {
      // Padding 32 bytes alignment
      uvPaddingSizePerLine = ((32 - outputWidth % 32) % 32) / 2;
      
      // Java zero-fills new arrays; a width that is already a multiple of 32 gives size 0, and the
      // array is then null and never used.
      if (uvPaddingSizePerLine > 0) {
        uvPaddingPerLine = new byte[uvPaddingSizePerLine];
        Arrays.fill(uvPaddingPerLine, (byte)0);
      } else {
        uvPaddingPerLine = null;
      }
      
      uvPlanePaddingSize = 0;
      yuvPaddingSizeTotal = uvPaddingSizePerLine * outputHeight;
    } else if (Build.VERSION.SDK_INT < 18 && 
        (encoderName.contains("OMX.qcom.") && testMode == 0 ||
         testMode == 2)) {
      // Padding 2k alignment
      uvPlanePaddingSize = (2048 - (outputWidth * outputHeight % 2048)) % 2048;
      // For 640x360 the luma plane is 230400 bytes, which is 1024 past a multiple of 2048, so 1024
      // zero bytes go between Y and chroma and U starts at 231424.
      uvPlanePadding = new byte[uvPlanePaddingSize];
      
      yuvPaddingSizeTotal = uvPlanePaddingSize;
    } else {
      // Do nothing for other encoder
      uvPlanePaddingSize = 0;
      // uvPlanePadding keeps its old array, but with size 0 no offer method writes it.
      uvPaddingSizePerLine = 0;
      yuvPaddingSizeTotal = 0;
      uvPaddingPerLine = null;
    }
  }
  
  /**
   * Fails if already open, if the native file can't be opened, or if codec setup fails; on success
   * it starts a drain thread. initWriter must have run first.
   */
  public boolean open(String output) {  
    if (fileOpened) {
      Log.e(TAG, "Open already opened: " + output);
      return false;
    }
    
    if (!encoderOnly) {
      if (n_OpenFile(writerId, output) < 0) {
        Log.e(TAG, "Open file failed: " + output);
        return false;
      }
    }
    
    fileOpened = true;
    // Cleared so that frames of this session are not prefixed with the previous session's config
    // before the new config buffer arrives.
    spsAndpps = new byte[0];
    
    try {
      // Uses the exact encoder name that initWriter found, not a mime-type lookup.
      mediaCodec = MediaCodec.createByCodecName(encoderName);
      MediaFormat mediaFormat = MediaFormat.createVideoFormat(mimeType, 
          outputWidth, outputHeight);
        int inputSize = 0;
        // colorFormat 25 gets two bytes per pixel. Other formats declare a maximum input size only
        // when padding enlarges the frame. For example, 640x360 with 1024 bytes of plane padding
        // gives 345600 + 1024 = 346624.
        if (colorFormat == 25) {
          inputSize = outputWidth * outputHeight * 2 + yuvPaddingSizeTotal;
        } else if (yuvPaddingSizeTotal > 0) {
          inputSize = outputWidth * outputHeight * 3 / 2 + yuvPaddingSizeTotal;
        }
        
        if (inputSize > 0) {
          mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 
              inputSize);
        }
      
      mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
      mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
      mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
      mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 
          keyframeInterval);
      Log.w(TAG, String.format("Config MediaCodec: size=%dx%d bps=%d " + 
          "padding=%d fps=%d", 
          outputWidth, outputHeight, 
          bitrate,
          yuvPaddingSizeTotal,
          frameRate));
      // No surface is passed, so input arrives only as byte buffers from the offer methods.
      mediaCodec.configure(mediaFormat, null, null, 
          MediaCodec.CONFIGURE_FLAG_ENCODE);  
      mediaCodec.start();
    } catch (Exception ex) {
      // Not opened after all, so a later open() can try again
      fileOpened = false;
      // Undoes the native file open above.
      if (!encoderOnly) {
        n_CloseFile(writerId);
      }
      try {
        try {
          mediaCodec.stop();
        } finally {
          mediaCodec.release();
          mediaCodec = null;
        }
      } catch (Exception ex1) {
        ex1.printStackTrace();
      }
      
      ex.printStackTrace();
      
      Log.e(TAG, "Config MediaCodec failed: " + ex.getMessage());
      return false;
    }
    
    // A new drain thread is started for each open; it ends when close clears fileOpened.
    new Thread(this).start();
    
    Log.i(TAG, "Open file succ: " + output);
    return true;
  }
  
  /**
   * Clears fileOpened first so the drain loop exits, and stops and releases the codec under the
   * shared lock so no drain pass is using it. Resetting the timestamp then makes offers drop
   * frames until a new start time is set.
   */
  public void close() {
    if (!fileOpened) {
      Log.e(TAG, "File not opened!");
      return;
    }
    
    fileOpened = false;

    try {
      synchronized(mediaCodecSyncObj) {
        try {
          mediaCodec.stop();
        } finally {
          try {
            mediaCodec.release();
          } finally {
            mediaCodec = null;
          }
        }
      }
      
      Log.i(TAG, "Close file succ");
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    
    // Only the file is closed here; the writer itself stays until destroyWriter.
    if (!encoderOnly) {
      n_CloseFile(writerId);
    }
    
    videoStartTimestamp = -1;
  }
  
  /**
   * A replacement listener takes over from frameReceived below, so the native file gets nothing
   * unless the new listener writes to it.
   */
  public void setFrameListener(EncodedFrameListener listener) {
    this.frameListener = listener;
  }
  
  @Override
  public void run() {
    MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();

    while (fileOpened) {
      // Polls every 10 ms until a start timestamp is set.
      if (videoStartTimestamp < 0) {
        try {
          Thread.sleep(10);
          continue;
        } catch (InterruptedException ex) {
          ex.printStackTrace();
          continue;
        } 
      }
      
      synchronized (mediaCodecSyncObj) {
        if (mediaCodec == null) {
          continue;
        }
        
        try {
          
          // Fetched on each pass and indexed by the values dequeueOutputBuffer returns.
          ByteBuffer[] outBuffers = mediaCodec.getOutputBuffers();
          
          // A timeout of 0 returns at once; any negative result, such as try-again or
          // format-changed, ends the inner loop.
          int outBufIndex = mediaCodec.dequeueOutputBuffer(bi, 0);
          
          while (outBufIndex >= 0) {
            ByteBuffer outBuffer = outBuffers[outBufIndex];
            int dataLen = bi.size;

            if ((bi.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
              spsAndpps = new byte[dataLen];
              outBuffer.get(spsAndpps);
              Log.i(TAG, "Got config bytes: " + spsAndpps.length + 
                  " " + Arrays.toString(spsAndpps));
              boolean start = false;
              
              // Each buffer is sized to the whole config, which is enough for either parameter
              // set.
              ByteBuffer sps = ByteBuffer.allocate(dataLen);
              ByteBuffer pps = ByteBuffer.allocate(dataLen);
              ByteBuffer codecBuffer = null;
              
              // find sps and pps from NALUs
              // start code: two or more zero bytes followed by 0x01
              int bbp = 0;
              int zeroCount = 0;
              // Start codes are dropped and each NALU body goes to the buffer chosen by its
              // header. For 00 00 00 01 67 AA 00 00 00 01 68 BB, sps gets 67 AA and pps gets 68
              // BB.
              while (bbp < spsAndpps.length) {
                if (spsAndpps[bbp] == 0) {
                  zeroCount++;
                } else if (spsAndpps[bbp] == 1 && zeroCount >= 2) {
                  start = true;
                  zeroCount = 0;
                  codecBuffer = null;
                } else {
                  // NALU content
                  if (start && zeroCount > 0 && codecBuffer != null) {
                    // zero bytes inside the NALU belong to its content
                    while (zeroCount > 0) {
                      codecBuffer.put(spsAndpps[bbp - zeroCount]);
                      zeroCount--;
                    }
                  } else {
                    zeroCount = 0;
                  }
        
                  // header
                  if (start && codecBuffer == null) {
                    // The low five bits of a NALU header give its H.264 type: 7 is SPS and 8 is
                    // PPS. Any other type leaves codecBuffer null, so its bytes are skipped.
                    if ((spsAndpps[bbp] & 0x1F) == 7) {
                      // sps
                      codecBuffer = sps;
                    } else if ((spsAndpps[bbp] & 0x1F) == 8) {
                      // pps
                      codecBuffer = pps;
                    }
                  }
                  if (start && codecBuffer != null) {
                    codecBuffer.put(spsAndpps[bbp]);
                  }
                }
                bbp++;
              }

              // Flip turns the written bytes into the readable range before they are copied out.
              sps.flip();
              pps.flip();
              byte[] spsData = new byte[sps.remaining()];
              byte[] ppsData = new byte[pps.remaining()];
              sps.get(spsData);
              pps.get(ppsData);
              // The listener gets both sets without start codes, while spsAndpps keeps the raw
              // bytes for prefixing.
              frameListener.avcParametersSetsEstablished(spsData, ppsData);
            } else {
              if (outData == null || outData.length < bi.size + spsAndpps.length) {
                outData = new byte[bi.size + spsAndpps.length];
              }
              
              if (spsAndpps.length > 0) {
                // if it is a key frame, add sps and pps in the output data  
                int headerSize = 0;
                
                // Read the start code and the NALU header byte
                if (dataLen > 5) {
                  // Assumes a four-byte start code, so byte 4 is the NALU header; for 00 00 00 01
                  // 65, 0x65 & 0x1F is 5, an IDR slice.
                  headerSize = 5;
                  outBuffer.get(outData, 0, headerSize);
  
                  if ((outData[4] & 0x1F) == 5) {
                    // IDR frame: move the header behind spsAndpps and put spsAndpps in front
                    System.arraycopy(outData, 0, outData, spsAndpps.length, headerSize);
                    System.arraycopy(spsAndpps, 0, outData, 0, spsAndpps.length);
                    // With 20 config bytes and a 1000-byte frame, the header sits at 20 to 24 and
                    // the other 995 bytes follow from 25, for 1020 in total.
                    headerSize += spsAndpps.length;
                    dataLen += spsAndpps.length;
                  }
                }
              
                outBuffer.get(outData, headerSize, dataLen - headerSize);
              } else {
                outBuffer.get(outData, 0, dataLen);
              }
              
              // Presentation time is converted from microseconds to milliseconds; the key-frame
              // flag comes from the codec.
              frameListener.frameReceived(outData, dataLen, 
                bi.presentationTimeUs / 1000, 
                (bi.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0);
            }
      
            // Returned without rendering, since there is no output surface.
            mediaCodec.releaseOutputBuffer(outBufIndex, false);
            outBufIndex = mediaCodec.dequeueOutputBuffer(bi, 0);
          }
          
          // Pauses 15 ms between drain passes.
          Thread.sleep(15);
        } catch (Throwable ex) {
          ex.printStackTrace();
          frameListener.encodeError(-1);
        }
      }
    }
  }
  
  /**
   * Expects separate planes of w*h, w*h/4 and w*h/4 bytes. It is synchronized on this instance,
   * which keeps offers from running at the same time as each other.
   */
  public synchronized void offerEncoder(byte[] pY, byte[] pU, byte[] pV) {
    if (!fileOpened || videoStartTimestamp < 0) {
      return;
    }
    
    try {  
      ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
      // With a zero timeout, the frame is dropped when no input buffer is free.
      int inputBufferIndex = mediaCodec.dequeueInputBuffer(0);
      if (inputBufferIndex < 0) {
        return;
      }
      
      ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];  
      inputBuffer.clear();
      
      inputBuffer.put(pY);
      // Qualcomm-style plane padding goes between the luma and chroma planes.
      if (uvPlanePaddingSize > 0) {
        inputBuffer.put(uvPlanePadding);
      }
      
      int h;
      int w;
      int i;
      
      // Each of the outputHeight / 2 chroma rows is outputWidth / 2 bytes followed by its padding.
      // For example, width 360 gives 180 + 12 bytes per row.
      if (uvPaddingSizePerLine > 0) {
        h = outputHeight / 2;
        w = outputWidth / 2;
        for (i = 0; i < h; i++) {
          inputBuffer.put(pU, i * w, w);
          inputBuffer.put(uvPaddingPerLine);
        }
        
        for (i = 0; i < h; i++) {
          inputBuffer.put(pV, i * w, w);
          inputBuffer.put(uvPaddingPerLine);
        }
      } else {
        // U is copied before V exactly as given.
        inputBuffer.put(pU);
        inputBuffer.put(pV);
      }
      
      // The timestamp is milliseconds since the origin, sent in microseconds; an origin of 7500
      // and a time of 10040 give 2540000.
      long curTime = System.currentTimeMillis();
      curTime -= videoStartTimestamp;
      
      mediaCodec.queueInputBuffer(inputBufferIndex, 0, 
          inputBuffer.position(), curTime * 1000, 0);  
    } catch (Exception e) {  
      e.printStackTrace();  
    }
  }
  
  /**
   * Takes one planar buffer laid out as Y, then U, then V, with w*h + w*h/4 + w*h/4 bytes.
   */
  public synchronized void offerEncoder(byte[] pYuv) {
    if (!fileOpened || videoStartTimestamp < 0) {
      return;
    }
    
    try {  
      ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
      int inputBufferIndex = mediaCodec.dequeueInputBuffer(0);
      if (inputBufferIndex < 0) {
        return;
      }
      
      ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];  
      inputBuffer.clear();
      
      int h;
      int w;
      int i;
      
      if (uvPaddingSizePerLine > 0) {
        inputBuffer.put(pYuv, 0, outputWidth * outputHeight);
        if (uvPlanePaddingSize > 0) {
          inputBuffer.put(uvPlanePadding);
        }
        
        h = outputHeight / 2;
        w = outputWidth / 2;
        
        // For 640x360, U starts at 230400 and V at 230400 + 320*180 = 288000.
        int uOffET = outputWidth * outputHeight;  
        int vOffET = outputWidth * outputHeight + w * h;  
          
        for (i = 0; i < h; i++) {
          inputBuffer.put(pYuv, uOffET + i * w, w);
          inputBuffer.put(uvPaddingPerLine);
        }
        
        for (i = 0; i < h; i++) {
          inputBuffer.put(pYuv, vOffET + i * w, w);
          inputBuffer.put(uvPaddingPerLine);
        }
      } else {
        if (uvPlanePaddingSize > 0) {
          inputBuffer.put(pYuv, 0, outputWidth * outputHeight);
          inputBuffer.put(uvPlanePadding);
          // All chroma is copied as one block of w*h/2 bytes in the order given.
          inputBuffer.put(pYuv, outputWidth * outputHeight, 
              outputWidth * outputHeight / 2);
        } else {
          // Without padding, the whole frame is copied in one step: 640x360 gives 345600 bytes.
          inputBuffer.put(pYuv, 0, 
              outputWidth * outputHeight * 3 / 2);  
        }
      }
      
      long curTime = System.currentTimeMillis();
      curTime -= videoStartTimestamp;
      
      mediaCodec.queueInputBuffer(inputBufferIndex, 0, 
          inputBuffer.position(), curTime * 1000, 0);  
    } catch (Exception e) {  
      e.printStackTrace();  
    }
  }
  
  /**
   * Copies the whole buffer with no padding; for colorFormat 25, open sizes input at two bytes per
   * pixel, so 640x360 needs 460800 bytes.
   */
  public void offerEncoderYuv422(byte[] pYuv) {
    if (!fileOpened || videoStartTimestamp < 0) {
      return;
    }
    
    try {  
      ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
      int inputBufferIndex = mediaCodec.dequeueInputBuffer(0);
      if (inputBufferIndex < 0) {
        return;
      }
      
      ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];  
      inputBuffer.clear();
      
      inputBuffer.put(pYuv);
      
      long curTime = System.currentTimeMillis();
      curTime -= videoStartTimestamp;
      
      mediaCodec.queueInputBuffer(inputBufferIndex, 0, 
          inputBuffer.position(), curTime * 1000, 0);  
    } catch (Exception e) {  
      e.printStackTrace();  
    }
  }

  /**
   * Default listener: writes each frame, with its time in milliseconds, to the native file unless
   * encoderOnly is set.
   */
  @Override
  public void frameReceived(byte[] data, int dataLen, long timestamp, 
      boolean isKeyFrame) {
    if (!encoderOnly) {
      n_WriteCompressedVideoData(writerId, data, dataLen, 
          timestamp, isKeyFrame);
    }
  }
  
  /**
   * Only logs the sizes; nothing is stored.
   */
  @Override
  public void avcParametersSetsEstablished(byte[] sps, byte[] pps) {
    Log.i(TAG, String.format("avcParametersSetsEstablished: sps=%d, pps=%d", 
        sps.length,
        pps.length));
  }

  /**
   * Logs the code in hex and in decimal, so the -1 sent by run shows as 0xffffffff(-1).
   */
  @Override
  public void encodeError(int error) {
    Log.e(TAG, String.format("encodeError: 0x%x(%d)", 
        error, error));
  }
  
  /**
   * These native methods all take the handle from n_CreateVideoFileWriter; callers treat a
   * negative return from create or open as failure.
   */
  private native int  n_CreateVideoFileWriter();
  private native void n_DestroyWriter(int writerId);
  private native int  n_OpenFile(int writerId, String output);
  private native void n_CloseFile(int writerId);
  private native int  n_GetFps(int writerId);
  private native void n_SetCodecInfo(int writerId,
      int width, int height, 
      int fps,
      int keyInterval);
  private native void n_WriteCompressedVideoData(int writerId,
      byte[] data,
      int dataLen, long timeStamp, boolean isKeyFrame);
}
