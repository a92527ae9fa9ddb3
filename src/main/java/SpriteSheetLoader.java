import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Frames and extra data of the sprite sheet /name.bin, laid out as the level files
 * (frame count, the length of each PNG, the PNGs), then the extra data's length and bytes.
 */
public final class SpriteSheetLoader {

    public Image[] frames;
    /** Frames drawn for the mirrored alignment; not loaded */
    public Image[] mirroredFrames = null;
    public int frameCount;
    public byte[] extraData;

    public SpriteSheetLoader(String name, int[] palette, int paletteIndex, boolean withExtraData, boolean mirrored) {
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/" + name + ".bin"));
            // The frame count is one unsigned byte, 0 to 255. All the PNG lengths come first, then
            // the PNGs in the same order.
            frameCount = stream.readUnsignedByte();
            int[] length = new int[frameCount];
            frames = new Image[frameCount];
            for (int i = 0; i < frameCount; ++i) {
                length[i] = stream.readInt();
            }
            for (int i = 0; i < frameCount; ++i) {
                byte[] data = new byte[length[i]];
                stream.readFully(data);
                frames[i] = Image.createImage(data, 0, length[i]);
            }
            // The extra data's int length follows the last PNG. A length of 0 gives an empty
            // array.
            extraData = new byte[stream.readInt()];
            stream.readFully(extraData);
            stream.close();
        } catch (IOException e) {
            // An IOException, including EOFException from readFully on a short file, becomes an
            // unchecked exception that names the sheet.
            throw new RuntimeException(name + ": " + e.toString());
        }
    }
}
