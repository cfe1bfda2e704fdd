package panel;

import android.graphics.Bitmap;

import com.squareup.gifencoder.ImageOptions;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Writes an animated GIF to an OutputStream through com.squareup.gifencoder. Call setSize and
 * setRepeat, then start, then setDelay and addFrame for each frame, and finally finish.
 */
public class GifEncoder {
    private int width;
    private int height;
    private int repeat = 0;
    private int delay = 0;
    private com.squareup.gifencoder.GifEncoder encoder;

    public void setSize(int w, int h) {
        width = w;
        height = h;
    }

    public void setQuality(int quality) {
        // The squareup encoder picks its own palette, so the quality has nothing to set.
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    public boolean start(OutputStream out) {
        if (out == null) return false;
        try {
            encoder = new com.squareup.gifencoder.GifEncoder(out, width, height, repeat);
            return true;
        } catch (IOException e) {
            encoder = null;
            return false;
        }
    }

    public void setDelay(int ms) {
        delay = ms;
    }

    public void addFrame(Bitmap frame) throws IOException {
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        encoder.addImage(pixels, width, new ImageOptions().setDelay(delay, TimeUnit.MILLISECONDS));
    }

    public void finish() throws IOException {
        encoder.finishEncoding();
    }
}
