package ninepatch;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes a NinePatchDrawable from a raw .9.png bitmap, as read from a file: its 1-pixel border
 * marks the stretchable ranges (top row and left column) and the content area (bottom row and
 * right column) in opaque black.
 */
public class NinePatchDrawableFactory {
    private static final int NO_COLOR = 0x00000001;

    public static NinePatchDrawable create(Resources resources, Bitmap raw, String srcName) {
        int width = raw.getWidth() - 2;
        int height = raw.getHeight() - 2;
        List<Integer> xDivs = marks(raw, true, 0, width);
        List<Integer> yDivs = marks(raw, false, 0, height);
        if (xDivs.isEmpty() || yDivs.isEmpty()) {
            throw new IllegalArgumentException("No stretch marks in the nine-patch border");
        }
        Rect padding = new Rect();
        List<Integer> xPad = marks(raw, true, raw.getHeight() - 1, width);
        List<Integer> yPad = marks(raw, false, raw.getWidth() - 1, height);
        if (!xPad.isEmpty()) {
            padding.left = xPad.get(0);
            padding.right = width - xPad.get(xPad.size() - 1);
        }
        if (!yPad.isEmpty()) {
            padding.top = yPad.get(0);
            padding.bottom = height - yPad.get(yPad.size() - 1);
        }
        int colors = (xDivs.size() + 1) * (yDivs.size() + 1);
        ByteBuffer chunk = ByteBuffer.allocate(32 + 4 * (xDivs.size() + yDivs.size() + colors)).order(ByteOrder.nativeOrder());
        chunk.put((byte) 1).put((byte) xDivs.size()).put((byte) yDivs.size()).put((byte) colors);
        chunk.putInt(0).putInt(0);
        chunk.putInt(padding.left).putInt(padding.right).putInt(padding.top).putInt(padding.bottom);
        chunk.putInt(0);
        for (int x : xDivs) {
            chunk.putInt(x);
        }
        for (int y : yDivs) {
            chunk.putInt(y);
        }
        for (int i = 0; i < colors; i++) {
            chunk.putInt(NO_COLOR);
        }
        Bitmap content = Bitmap.createBitmap(raw, 1, 1, width, height);
        return new NinePatchDrawable(resources, content, chunk.array(), padding, srcName);
    }

    /**
     * The start and end (exclusive) of each black run along one border line, in content
     * coordinates: the row at index line when horizontal, else the column.
     */
    private static List<Integer> marks(Bitmap raw, boolean horizontal, int line, int length) {
        List<Integer> divs = new ArrayList<>();
        boolean inRun = false;
        for (int i = 0; i <= length; i++) {
            boolean black = i < length && (horizontal ? raw.getPixel(i + 1, line) : raw.getPixel(line, i + 1)) == 0xFF000000;
            if (black != inRun) {
                divs.add(i);
                inRun = black;
            }
        }
        return divs;
    }
}
