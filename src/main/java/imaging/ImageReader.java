/*
 * Reads an image's type, orientation and bitmap from a single source that may be read more than
 * once. Each reader keeps the source in a Glide rewinder and goes back to its start before every
 * read, so header parsing and decoding can run in any order on the same data. The stream reader's
 * close cleans up its rewinder.
 */
package imaging;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.ImageHeaderParserUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import com.bumptech.glide.load.data.InputStreamRewinder;
import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.util.Preconditions;

interface ImageReader {
    Bitmap decode(BitmapFactory.Options options) throws IOException;

    ImageHeaderParser.ImageType getType() throws IOException;

    int getOrientation() throws IOException;

    void close();

    /**
     * Wraps an InputStream in an InputStreamRewinder, which buffers through the byte array pool so
     * the stream can be reset to its start.
     */
    final class StreamImageReader implements ImageReader {
        private final InputStreamRewinder rewinder;
        private final ArrayPool arrayPool;
        private final List<ImageHeaderParser> parsers;

        StreamImageReader(InputStream is, List<ImageHeaderParser> parsers, ArrayPool byteArrayPool) {
            // A null pool or parser list fails here, before the rewinder is built from the stream.
            this.arrayPool = Preconditions.checkNotNull(byteArrayPool);
            this.parsers = Preconditions.checkNotNull(parsers);
            this.rewinder = new InputStreamRewinder(is, byteArrayPool);
        }

        @Override
        public Bitmap decode(BitmapFactory.Options options) throws IOException {
            // Rewinds to the start first, so decoding after getType or getOrientation still sees
            // the header bytes.
            return BitmapFactory.decodeStream(this.rewinder.rewindAndGet(), null, options);
        }

        @Override
        public void close() {
            this.rewinder.cleanup();
        }

        @Override
        public ImageHeaderParser.ImageType getType() throws IOException {
            return ImageHeaderParserUtils.getType(this.parsers, this.rewinder.rewindAndGet(), this.arrayPool);
        }

        @Override
        public int getOrientation() throws IOException {
            return ImageHeaderParserUtils.getOrientation(this.parsers, this.rewinder.rewindAndGet(), this.arrayPool);
        }
    }

    /**
     * Reads from a ParcelFileDescriptor whose rewinder seeks the descriptor back to its start
     * before each read.
     */
    final class FileDescriptorImageReader implements ImageReader {
        private final ParcelFileDescriptorRewinder rewinder;
        private final ArrayPool arrayPool;
        private final List<ImageHeaderParser> parsers;

        FileDescriptorImageReader(ParcelFileDescriptor parcelFileDescriptor, List<ImageHeaderParser> parsers, ArrayPool arrayPool) {
            this.arrayPool = Preconditions.checkNotNull(arrayPool);
            this.parsers = Preconditions.checkNotNull(parsers);
            this.rewinder = new ParcelFileDescriptorRewinder(parcelFileDescriptor);
        }

        @Override
        public Bitmap decode(BitmapFactory.Options options) throws IOException {
            return BitmapFactory.decodeFileDescriptor(this.rewinder.rewindAndGet().getFileDescriptor(), null, options);
        }

        @Override
        public ImageHeaderParser.ImageType getType() throws IOException {
            // Passes the rewinder rather than a stream, leaving the rewind to the parser utility.
            return ImageHeaderParserUtils.getType(this.parsers, this.rewinder, this.arrayPool);
        }

        @Override
        public int getOrientation() throws IOException {
            return ImageHeaderParserUtils.getOrientation(this.parsers, this.rewinder, this.arrayPool);
        }

        @Override
        public void close() {
        }
    }
}
