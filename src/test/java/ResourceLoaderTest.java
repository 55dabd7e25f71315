import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ResourceLoaderTest {

    @Test
    public void aPackEntryLoadsOnlyBehindTheBootCheck() {
        Emulator.clean();
        Emulator.start("Midlet"); // the real start ends at the boot check: dataCursor stays 0
        ResourceLoader pack = new ResourceLoader("/ma.pak");
        // Before the check passes, the pack acts as if the entry were missing: no bytes and no
        // image.
        assertFalse(pack.exists("/qq.png"));
        assertNull(pack.loadBytes("/qq.png"));
        assertNull(pack.loadImage("/qq.png"));
        Emulator emu = Emulator.start("BehindCheck");
        // The loader made before the second start now reads the image, which is 120 pixels wide.
        assertEquals("the same loader, past the check", 120, pack.loadImage("/qq.png").getWidth());
        emu.stop();
    }
}
