/*
 * Finds an image's orientation or type by asking a list of ImageHeaderParser objects in order and
 * keeping the first answer that is not the "not found" value. The public methods a, b, d, e and f
 * each adapt one input source: a rewindable file descriptor, an InputStream or a ByteBuffer. Each
 * wraps that source in an f_2 or g_2 callback. The loops c and g run the callback for each parser.
 * Stream sources are marked once and reset after every parser, and file descriptor sources get a
 * fresh buffered stream per parser and are rewound afterwards, so every parser reads from the
 * start.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Utility classes for obtaining information about image data using a list of {@link com.bumptech.glide.load.ImageHeaderParser}s.
 */
public final class a_2 {
  /**
   * Each parser gets its own RecyclableBufferedInputStream over a FileInputStream opened on the
   * freshly rewound descriptor, so nothing read by one parser is seen by the next.
   */
  public static int a(
      List<ImageHeaderParser> parsers,
      final ParcelFileDescriptorRewinder rewinder,
      final ArrayPool byteArrayPool
  ) throws IOException {
    return c(parsers, new f_2() {
      @Override
      public int a(ImageHeaderParser parser) throws IOException {
        InputStream is = null;
        try {
          is = new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
          return parser.getOrientation(is, byteArrayPool);
        } finally {
          // A failure while closing is swallowed so it cannot hide the parser's result or its
          // exception.
          try {
            if (is != null) {
              is.close();
            }
          } catch (IOException e) { /*忽略*/ }

          // Rewinding in finally puts the descriptor back at offset 0 even when the parser threw,
          // ready for the next parser or a later caller.
          rewinder.rewindAndGet();
        }
      }
    });
  }

  /**
   * 解析一个{@link java.io.InputStream}的方向，如果没有方向则返回{@code -1}
   */
  public static int b(
      List<ImageHeaderParser> parsers,
      InputStream is,
      final ArrayPool byteArrayPool) throws IOException {

    // A null stream gives -1 without calling any parser.
    if (is == null) {
      return -1;
    }

    // All parsers share this one stream and rely on mark/reset, so a stream without mark support
    // is wrapped first.
    if (!is.markSupported()) {
      is = new RecyclableBufferedInputStream(is, byteArrayPool);
    }

    // Lets the parsers read up to 5MB of header data before the stream is reset.
    is.mark(5 * 1024 * 1024 /*5MB*/);

    // 每个解析器之后重置流，以便下一个解析器从头读取
    final InputStream finalIs = is;
    return c(parsers, new f_2() {
      @Override
      public int a(ImageHeaderParser parser) throws IOException {
        try {
          return parser.getOrientation(finalIs, byteArrayPool);
        } finally {
          // Resetting in finally returns the stream to the mark even when getOrientation throws.
          finalIs.reset();
        }
      }
    });
  }

  /**
   * Callback that g uses to get an image type from one parser for whatever source the caller
   * captured.
   */
  private interface g_2 {
    ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException;
  }

  /**
   * Callback that c uses to get an orientation from one parser for whatever source the caller
   * captured.
   */
  private interface f_2 {
    int a(ImageHeaderParser parser) throws IOException;
  }

  /**
   * Iterates through the given list of {@link ImageHeaderParser}s and returns the first
   * orientation that is not -1, or -1 if no parser finds one.
   *
   * @param parsers             The list of parsers to try and parse the orientation.
   * @param orientationParser 解析方向的回调
   * @return The orientation or -1
   * @throws IOException
   */
  private static int c(
      List<ImageHeaderParser> parsers,
      f_2 orientationParser
  ) throws IOException {
    // List order is priority: for parsers returning -1, 6 and 3 the result is 6, and the third
    // parser is never called. An empty list gives -1. An IOException from any parser stops the
    // loop and propagates.
    final int size = parsers.size();
    for (int i = 0; i < size; i++) {
      final ImageHeaderParser parser = parsers.get(i);
      final int orientation = orientationParser.a(parser);
      if (orientation != -1) {
        return orientation;
      }
    }
    return -1;
  }


  /**
   * 从给定的ImageHeaderParser解析文件的image类型
   *
   * @see #g(List, g_2)
   */
  public static ImageHeaderParser.ImageType d(
      List<ImageHeaderParser> parsers,
      final ParcelFileDescriptorRewinder rewinder,
      final ArrayPool byteArrayPool
  ) throws IOException {
    // Same per-parser open, close and rewind cycle as method a, but asking for the type.
    return g(parsers, new g_2() {
      @Override
      public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
        InputStream is = null;

        try {
          is = new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
          return parser.getType(is);
        } finally {
          try {
            if (is != null) {
              is.close();
            }
          } catch (IOException e) {/*忽略*/}
          rewinder.rewindAndGet();
        }
      }
    });


  }

  /**
   * 返回ImageHeaderParser从流中解析出的类型，流为null时返回UNKNOWN
   *
   * @see #g(List, g_2)
   */
  public static ImageHeaderParser.ImageType e(
      List<ImageHeaderParser> parsers,
      InputStream is,
      final ArrayPool byteArrayPool
  ) throws IOException {
    // A null stream yields UNKNOWN without calling any parser.
    if (is == null) {
      return ImageHeaderParser.ImageType.UNKNOWN;
    }

    //因为这个参数被传递到多个图片类型的ImageHeaderParser之中，我们需要确保他可以被重置
    if (!is.markSupported()) {
      is = new RecyclableBufferedInputStream(is, byteArrayPool);
    }

    // Marked once here; every parser then starts from this position after reset.
    is.mark(5 * 1024 * 1024 /*5MB*/);

    //每个解析器之后重置流，以便下一个解析器从头读取
    final InputStream finalIs = is;

    return g(parsers, new g_2() {
      @Override
      public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
        try {
          return parser.getType(finalIs);
        } finally {
          finalIs.reset();
        }
      }
    });
  }

  /**
   * 返回ImageHeaderParser从缓冲区中解析出的类型，缓冲区为null时返回UNKNOWN
   *
   * @see #g(List, g_2)
   */
  public static ImageHeaderParser.ImageType f(
      List<ImageHeaderParser> parsers,
      final ByteBuffer buffer
  ) throws IOException {
    // A null buffer yields UNKNOWN without calling any parser.
    if (buffer == null) {
      return ImageHeaderParser.ImageType.UNKNOWN;
    }

    return g(parsers, new g_2() {
      @Override
      public ImageHeaderParser.ImageType a(
          ImageHeaderParser parser) throws IOException {
        // The same buffer object is handed to every parser in turn.
        return parser.getType(buffer);
      }
    });
  }

  /**
   * 遍历ImageHeaderParser，返回第一个非{@link ImageHeaderParser.ImageType#UNKNOWN}的类型
   *
   * @param parsers    ImageHeaderParser解析一个类型
   * @param typeParser 回调接口获取ImageType类型
   * @return ImageType 类型
   * @throws IOException
   */
  private static ImageHeaderParser.ImageType g(
      List<ImageHeaderParser> parsers,
      g_2 typeParser) throws IOException {
    // Returns the first type other than UNKNOWN in list order. An empty list, or a list where
    // every parser reports UNKNOWN, gives UNKNOWN.
    final int size = parsers.size();

    for (int i = 0; i < size; i++) {
      final ImageHeaderParser parser = parsers.get(i);
      final ImageHeaderParser.ImageType type = typeParser.a(parser);
      if (type != ImageHeaderParser.ImageType.UNKNOWN) {
        return type;
      }
    }

    return ImageHeaderParser.ImageType.UNKNOWN;
  }
}
