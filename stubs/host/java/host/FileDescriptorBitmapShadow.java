package host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Host part (Robolectric), registered in robolectric.properties: Android decodes a file
 * descriptor and leaves it open at its old position, so it can be decoded again (uCrop reads the
 * bounds first, then the picture). Robolectric's own shadow closes the descriptor after one
 * read; this one reads the bytes, puts the position back, and decodes them as a byte array.
 */
@Implements(BitmapFactory.class)
public class FileDescriptorBitmapShadow extends ShadowBitmapFactory {
    @Implementation
    protected static Bitmap decodeFileDescriptor(FileDescriptor fd, Rect outPadding, BitmapFactory.Options opts) {
        try {
            // Not closed: closing a stream on a shared descriptor closes the descriptor.
            FileChannel channel = new FileInputStream(fd).getChannel();
            long position = channel.position();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ByteBuffer buffer = ByteBuffer.allocate(64 * 1024);
            while (channel.read(buffer) > 0) {
                bytes.write(buffer.array(), 0, buffer.position());
                buffer.clear();
            }
            channel.position(position);
            byte[] data = bytes.toByteArray();
            return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        } catch (IOException e) {
            return null;
        }
    }
}
