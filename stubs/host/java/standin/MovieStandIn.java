/*
 * Stand-in for the host's GIF decoder behind android.graphics.Movie, which Robolectric lacks (it
 * has no shadow and no native decoder, so every decode gives null). A Robolectric shadow, registered
 * for every run by the shadows= line in src/test/resources/robolectric.properties, with only the
 * members that the app calls. The JDK's GIF reader (javax.imageio) decodes the frames: each is drawn
 * at its offset over the frame before it and plays for the delay of its graphic control extension.
 * A GIF that the reader can't read gives null, as the host's decoder does.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.w3c.dom.Node;

@Implements(Movie.class)
public class MovieStandIn {
    /** Each frame as shown, the GIF's full screen. */
    private Bitmap[] frames;
    /** When each frame starts, in ms; the last entry is the duration. */
    private int[] startMs;
    private int current;

    @Implementation
    protected static Movie decodeByteArray(byte[] data, int offset, int length) {
        return decode(new ByteArrayInputStream(data, offset, length));
    }

    @Implementation
    protected static Movie decodeStream(InputStream is) {
        return is == null ? null : decode(is);
    }

    @Implementation
    protected int width() { return frames[0].getWidth(); }

    @Implementation
    protected int height() { return frames[0].getHeight(); }

    @Implementation
    protected int duration() { return startMs[frames.length]; }

    /** Chooses the frame playing at [time]; past the end, the last frame. */
    @Implementation
    protected boolean setTime(int time) {
        current = 0;
        while (current < frames.length - 1 && time >= startMs[current + 1]) current++;
        return true;
    }

    @Implementation
    protected void draw(Canvas canvas, float x, float y) {
        canvas.drawBitmap(frames[current], x, y, null);
    }

    private static Movie decode(InputStream in) {
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream stream = ImageIO.createImageInputStream(in)) {
            reader.setInput(stream, false, false);
            IIOMetadataNode screen = child(reader.getStreamMetadata(), "LogicalScreenDescriptor");
            int w = number(screen, "logicalScreenWidth");
            int h = number(screen, "logicalScreenHeight");
            int count = reader.getNumImages(true);
            if (count < 1 || w < 1 || h < 1) return null;
            Bitmap[] frames = new Bitmap[count];
            int[] startMs = new int[count + 1];
            int[] shown = new int[w * h];
            for (int i = 0; i < count; i++) {
                BufferedImage image = reader.read(i);
                IIOMetadata meta = reader.getImageMetadata(i);
                IIOMetadataNode place = child(meta, "ImageDescriptor");
                int left = number(place, "imageLeftPosition");
                int top = number(place, "imageTopPosition");
                for (int py = 0; py < image.getHeight() && top + py < h; py++) {
                    for (int px = 0; px < image.getWidth() && left + px < w; px++) {
                        int argb = image.getRGB(px, py);
                        if (argb >>> 24 != 0) shown[(top + py) * w + left + px] = argb;
                    }
                }
                frames[i] = Bitmap.createBitmap(shown, w, h, Bitmap.Config.ARGB_8888);
                IIOMetadataNode control = child(meta, "GraphicControlExtension");
                startMs[i + 1] = startMs[i] + (control == null ? 0 : 10 * number(control, "delayTime"));
            }
            // The host's Movie refuses a native handle of 0; any other value stands for this one.
            Movie movie = ReflectionHelpers.callConstructor(Movie.class, ClassParameter.from(long.class, 1L));
            MovieStandIn shadow = Shadow.extract(movie);
            shadow.frames = frames;
            shadow.startMs = startMs;
            return movie;
        } catch (IOException | RuntimeException unreadable) {
            return null;
        } finally {
            reader.dispose();
        }
    }

    private static IIOMetadataNode child(IIOMetadata meta, String name) {
        Node root = meta.getAsTree(meta.getNativeMetadataFormatName());
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeName().equals(name)) return (IIOMetadataNode) n;
        }
        return null;
    }

    private static int number(IIOMetadataNode node, String attribute) {
        return Integer.parseInt(node.getAttribute(attribute));
    }
}
