import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Image;

// The entries of one pack in the JAR. Pack format (big-endian, DataOutputStream): int n, then n
// times { UTF name such as "/qq.png", int length, length bytes }. The pack is read on first use
// through GameCanvas.openResource, so nothing loads before the boot check; until then, and for a
// missing pack, the loader is empty.
public class ResourceLoader {

    private String path;
    private Hashtable entries;

    public ResourceLoader(String path) {
        this.path = path;
    }

    private Hashtable entries() {
        if (entries == null) {
            InputStream in = GameCanvas.openResource(ResourceLoader.class, path);
            // A missing pack leaves entries null, so every later call looks for the pack again and
            // gets a fresh empty table.
            if (in == null) {
                return new Hashtable();
            }
            // Stored before reading, so a truncated pack keeps the entries read so far and is
            // never read again.
            entries = new Hashtable();
            try {
                DataInputStream data = new DataInputStream(in);
                for (int n = data.readInt(); n > 0; n--) {
                    String name = data.readUTF();
                    byte[] bytes = new byte[data.readInt()];
                    data.readFully(bytes);
                    // A repeated name replaces the earlier entry.
                    entries.put(name, bytes);
                }
                data.close();
            } catch (Exception e) {
                Painter.logError(e);
            }
        }
        return entries;
    }

    public boolean exists(String name) {
        // A null name is answered false here, since Hashtable rejects null keys.
        return name != null && entries().containsKey(name);
    }

    // The entry's bytes, or null when the pack has no such entry.
    public byte[] loadBytes(String name) {
        return (byte[]) entries().get(name);
    }

    public Image loadImage(String name) {
        byte[] bytes = loadBytes(name);
        // Decodes a new Image on every call; nothing is cached.
        return bytes == null ? null : Image.createImage(bytes, 0, bytes.length);
    }
}
