/*
 * Checks header reading built on Glide's ImageHeaderParser interface, using two small fixed
 * headers, one JPEG and one PNG. One test asks a single ImageReader.StreamImageReader over one
 * stream for the type and then the orientation. The other places a parser that consumes bytes
 * ahead of DefaultImageHeaderParser and feeds streams whose markSupported returns false.
 */
package imaging;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.ImageHeaderParser.ImageType;
import com.bumptech.glide.load.a_2;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool;
import com.bumptech.glide.load.resource.bitmap.DefaultImageHeaderParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The plain Application class is used, so the app's own Application is not created for these
 * tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageHeaderTest {

    /** A JPEG start with an Exif segment whose orientation is 6 (rotate 90 degrees). */
    private static final byte[] JPEG = bytes(0xFF, 0xD8, 0xFF, 0xE1, 0x00, 0x22, 'E', 'x', 'i', 'f', 0, 0,
            'M', 'M', 0x00, 0x2A, 0, 0, 0, 8, 0x00, 0x01,
            0x01, 0x12, 0x00, 0x03, 0, 0, 0, 1, 0x00, 0x06, 0, 0, 0, 0, 0, 0, 0xFF, 0xD9);

    /** A PNG signature and header of a 1x1 image with alpha (colour type 6). */
    private static final byte[] PNG = bytes(0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 13,
            'I', 'H', 'D', 'R', 0, 0, 0, 1, 0, 0, 0, 1, 8, 6, 0, 0, 0);

    /**
     * One pool supplies the byte arrays passed to every parser call.
     */
    private final ArrayPool pool = new LruArrayPool();
    private final List<ImageHeaderParser> glideParsers =
            Collections.singletonList(new DefaultImageHeaderParser());

    @Test
    public void readerGivesTypeThenOrientationOfOneStream() throws IOException {
        // Type and orientation come from one reader over one stream, so reading the orientation
        // must still see the header that reading the type consumed.
        ImageReader reader = new ImageReader.StreamImageReader(new ByteArrayInputStream(JPEG), glideParsers, pool);
        assertEquals(ImageType.JPEG, reader.getType());
        assertEquals(6, reader.getOrientation());
    }

    @Test
    public void everyParserReadsFromTheFirstByte() throws IOException {
        // Skimmer comes first and consumes 12 bytes before recognising nothing.
        List<ImageHeaderParser> parsers = Arrays.asList(new Skimmer(), new DefaultImageHeaderParser());
        // The unmarkable streams cannot be rewound with mark and reset, so the expected values
        // hold only if DefaultImageHeaderParser still gets the data from byte zero after Skimmer's
        // skip.
        assertEquals(ImageType.PNG_A, a_2.e(parsers, unmarkable(PNG), pool));
        assertEquals(6, a_2.b(parsers, unmarkable(JPEG), pool));
    }

    /**
     * Only markSupported is overridden, so callers that check it before using mark see false.
     */
    private static InputStream unmarkable(byte[] data) {
        return new FilterInputStream(new ByteArrayInputStream(data)) {
            @Override
            public boolean markSupported() {
                return false;
            }
        };
    }

    /**
     * Narrows each int to a byte, so values above 0x7F can be written unsigned; for example, 0xFF
     * becomes the byte -1.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    /** A parser that reads part of the header and recognises nothing. */
    private static final class Skimmer implements ImageHeaderParser {
        @Override
        public ImageType getType(InputStream is) throws IOException {
            // The stream variants skip 12 bytes to move the shared stream past its start.
            is.skip(12);
            return ImageType.UNKNOWN;
        }

        @Override
        public ImageType getType(ByteBuffer byteBuffer) {
            // The ByteBuffer variants read nothing and leave the buffer's position alone.
            return ImageType.UNKNOWN;
        }

        @Override
        public int getOrientation(InputStream is, ArrayPool byteArrayPool) throws IOException {
            is.skip(12);
            return ImageHeaderParser.UNKNOWN_ORIENTATION;
        }

        @Override
        public int getOrientation(ByteBuffer byteBuffer, ArrayPool byteArrayPool) {
            return ImageHeaderParser.UNKNOWN_ORIENTATION;
        }
    }
}
