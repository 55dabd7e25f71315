import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends FullCanvas implements Runnable
{
   public int h;

   public int bs;

   private static String[] stringTable;

   // SHA-1 initial state
   private final void resetDigest()
   {
    hashA = 1732584193;
    hashB = -271733879;
    hashC = -1732584194;
    hashD = 271733878;

    hashE = 0;
    byteCount = 0L;
    bufferLength = 0;
    // Fifth SHA-1 starting word; this is the value hashE holds when resetDigest returns.
    hashE = -1009589776;
    blockBuffer = new byte[64];
    schedule = new int[80];
   }

   private static void writeInt(byte[] a, int off, int v) {
    a[off + 0] = (byte) (v >>> 24);
    a[off + 1] = (byte) (v >>> 16);
    a[off + 2] = (byte) (v >>> 8);
    a[off + 3] = (byte) v;
   }

   // Processes one 64-byte SHA-1 block
   private void processBlock(byte[] data, int offset) {
    int[] wheel = schedule;
    int j;
    for (j = 0; j < 16; ++j) {
      wheel[j] = (data[offset + 0] << 24
         | (data[offset + 1] & 0xff) << 16
         | (data[offset + 2] & 0xff) << 8
         | (data[offset + 3] & 0xff));
      offset += 4;
    }
    for (j = 16; j < 80; j++) {
      int n = wheel[j - 3] ^ wheel[j - 8] ^ wheel[j - 14] ^ wheel[j - 16];
      // Schedule words are the XOR of four earlier words rotated left by one bit.
      wheel[j] = n << 1 | n >>> 31;
    }

    int a = hashA;
    int b = hashB;
    int c = hashC;
    int d = hashD;
    int e = hashE;

    for (j = 0; j < 20; ++j) {
      int temp = ((a << 5 | a >>> 27) +
            ((b & c) | (~b & d))
            + e
            + wheel[j]
            + 1518500249);
      e = d;
      d = c;
      // b is rotated left by 30 bits each round.
      c = b << 30 | b >>> 2;
      b = a;
      a = temp;
    }
    while (j < 40) {
      int temp = ((a << 5 | a >>> 27) +
            (b ^ c ^ d)
            + e
            + wheel[j++]
            + 1859775393);
      e = d;
      d = c;
      c = b << 30 | b >>> 2;
      b = a;
      a = temp;
    }

    while (j < 60) {
      int temp = ((a << 5 | a >>> 27)
         + ((b & c) | (b & d) | (c & d))
         + e
         + wheel[j++]
         - 1894007588);
      e = d;
      d = c;
      c = b << 30 | b >>> 2;
      b = a;
      a = temp;
    }

    while (j < 80) {
      int temp = ((a << 5 | a >>> 27)
         + (b ^ c ^ d)
         + e
         + wheel[j++]
         - 899497514);
      e = d;
      d = c;
      c = b << 30 | b >>> 2;
      b = a;
      a = temp;
    }

    hashA += a;
    hashB += b;
    hashC += c;
    hashD += d;
    hashE += e;

    // Counts bits, not bytes, since finishDigest adds buffered bytes shifted by 3.
    byteCount += 512;
   }

   private final void finishDigest(byte[] output, int offset)
   {
    byte[] buf = blockBuffer;
    if (buf != null) {
      int len = bufferLength;
      // byteCount already holds bits (512 per block), so only the buffered bytes are converted
      // here; e.g. 3 full blocks plus 10 bytes gives 1536 + 80 = 1616.
      long bits = byteCount + (len << 3);

      buf[len++] = (byte) 0x80;
      // After the 0x80 marker there must be 8 free bytes for the length; past 56 it no longer
      // fits, so this block is zero-filled and processed, and the length goes into a fresh block.
      // Exactly 56 still fits.
      if (len > 56) {
	while (len < 64) {
	  buf[len++] = 0;
	}
	processBlock(buf, 0);

	len = 0;
      }

      while (len < 56) {
	buf[len++] = 0;
      }

      writeInt(buf, 56, (int) (bits >> 32));
      writeInt(buf, 60, (int) bits);

      processBlock(buf, 0);

      // Dropping the buffers makes a second call only re-emit the stored hash; resetDigest must
      // run before hashing again.
      blockBuffer = null;
      schedule = null;
    }
    writeInt(output, offset, hashA);
    writeInt(output, offset + 4, hashB);
    writeInt(output, offset + 8, hashC);
    writeInt(output, offset + 12, hashD);
    writeInt(output, offset + 16, hashE);
   }

   private final byte[] getDigest() {
    byte[] output = new byte[20];
    finishDigest(output, 0);
    return output;
   }

   private final void updateDigest(byte[] b, int ofs, int len) {
    // A partial block is topped up only when enough input arrives to fill it; otherwise everything
    // is appended below. Assumes bufferLength stays under 64.
    if (bufferLength > 0) {
      int remain = 64 - bufferLength;
      if (len >= remain) {
	System.arraycopy(b, ofs, blockBuffer, bufferLength, remain);
	processBlock(blockBuffer, 0);
	bufferLength = 0;
	ofs += remain;
	len -= remain;
      }
    }

    while (len >= 64) {
      processBlock(b, ofs);
      ofs += 64;
      len -= 64;
    }

    // The leftover is always under 64 bytes, so it fits the 64-byte block buffer.
    System.arraycopy(b, ofs, blockBuffer, bufferLength, len);
    bufferLength += len;
   }

   public static Displayable getCurrentScreen()
   {
    if (Display.getDisplay(midlet).getCurrent() == null) {
      return null;
    }
    // No screen is reported until incrementDisplayDepth has run at least once.
    if (dataCursor < 1) {
      return null;
    }
    return Display.getDisplay(midlet).getCurrent();
   }
   
   private void incrementDisplayDepth() {
    dataCursor++;
   }

   private static int readIntBigEndian(byte[] buffer, int offset) {
    return (buffer[offset] & 0xff) << 24
         | (buffer[offset + 1] & 0xff) << 16
         | (buffer[offset + 2] & 0xff) << 8
         | (buffer[offset + 3] & 0xff);
   }

   // Decrypts the payload and checks its SHA-1 trailer; throws on any mismatch
   private byte[] verifyAndExtract(byte[] key, byte[] data) {
    int dataLen = data.length;
    // 36 is the smallest size holding the 8-byte header, two 4-byte fields and the 20-byte SHA-1
    // trailer.
    if (dataLen < 36 || data[0] != headerTag) {
      throw new IllegalArgumentException();
    }

    resetDigest();

    // The keystate depends on header bytes 1 to 7 plus the key, so a changed key or header gives a
    // different keystate.
    updateDigest(data, 1, 7);
    updateDigest(key, 0, key.length);
    initKeystate(getDigest());

    byte[] payload = new byte[dataLen - 8];
    crypt(data, 8, payload, 0, dataLen - 8);

    resetDigest();
    updateDigest(data, 0, 8);
    // The trailer covers the 8 header bytes and all decrypted bytes except its own last 20.
    updateDigest(payload, 0, dataLen - 28);

    byte[] digest = getDigest();
    for (int i = 0; i < 20; ++i) {
      if (digest[i] != payload[dataLen - 28 + i]) {
	throw new IllegalArgumentException();
      }
    }

    int compLen = readIntBigEndian(payload, 0);
    int magic = readIntBigEndian(payload, 4);
    byte[] decoded = new byte[compLen];

    if (magic == -1) {
      // Copies dataLen - 36 bytes, so compLen must be at least that or arraycopy throws;
      // decodePayload turns any such exception into null.
      System.arraycopy(payload, 8, decoded, 0, dataLen - 36);
      
    } else {
      throw new IllegalArgumentException();
    }
    return decoded;
   }

   private byte[] decodePayload() {
    try {
      byte[] keyBuf = new byte[16];
      String keyStr1 = decodeText("16b6g>1?"); // Obfuscated key part 1
      System.arraycopy(keyStr1.getBytes(), 0, keyBuf, 0, 8);
      String keyStr2 = decodeText("217;3b21"); // Obfuscated key part 2
      System.arraycopy(keyStr2.getBytes(), 0, keyBuf, 8, 8);

      return verifyAndExtract(keyBuf, data);
    } catch (Exception ex) {
    }
    return null;
   }

   private void loadResources() {
    try {
      data = decodePayload();
      int offset = 0;
      // Each entry is one 4-byte big-endian int stored as its decimal string.
      for (int i = 0; i < stringTable.length; i++) {
	stringTable[i] =
	  "" + ((data[offset + 0] & 0xff) << 24 |
	    (data[offset + 1] & 0xff) << 16 |
	    (data[offset + 2] & 0xff) << 8 |
	    (data[offset + 3] & 0xff));
	offset += 4;
      }

      // The image bytes start at offset 80 of the decoded data. If decodePayload returned null
      // this throws, and the catch below ends the MIDlet.
      logoImage = Image.createImage(data, 80, data.length - 80);
      data = null;
      if (logoImage == null) {
	midlet.notifyDestroyed();
      }
    } catch (Exception e) {
      data = null;
      midlet.notifyDestroyed();
    }
   }

   /**
    * Draws the text in black offset by one pixel in four directions, then in white on top, giving
    * a one-pixel outline; 20 is TOP | LEFT anchoring.
    */
   private static final void DrawEffect(Graphics g, String text, int x, int y) {
    g.setColor(0);
    g.drawString(text, x, y - 1, 20);
    g.drawString(text, x - 1, y, 20);
    g.drawString(text, x + 1, y, 20);
    g.drawString(text, x, y + 1, 20);
    g.setColor(16777215);
    g.drawString(text, x, y, 20);
   }

   private Image logoImage;
  
   private static MIDlet midlet;
   
   public void startGame() throws Exception {
    ((Midlet) midlet).prepareFirst();
    ((Midlet) midlet).prepareSecond();
   }

   private int chunkSize;

   private long bufferLimit;

   private byte headerTag = 2;

   private static long keyOffset;

   private final byte[] buffer = new byte[256];

   private int hashCounter;

   private int flags;

   private int hashA;

   private int hashB;

   private int hashC;

   private int hashD;

   private int hashE;

   private long byteCount;

   private int bufferLength;

   private byte[] blockBuffer;

   private int[] schedule;

   private static byte[] data;

   private static int dataCursor;

   private static byte[] tempBuffer;
   
   private static long checkValue9 = 19548L;

   private static long checkValue13 = 1323104988L;

   private static long checkSeventeen = -270746416L;

   private void onIdle() {}

   public GameCanvas(MIDlet midlet) {
    chunkSize = 64;
    bufferLimit = 2048L;
    keyOffset = 0L;
    GameCanvas.midlet = midlet;
    // stringTable and logoImage are filled here before the canvas is shown; on failure the MIDlet
    // is told to end.
    loadResources();
    setFullScreenMode(true);
    Display.getDisplay(GameCanvas.midlet).setCurrent(this);
   }

   public void startThread() {
    Thread thread = new Thread(this);
    thread.start();
   }

   // Each check returns true when the stored value does not match the expected one
   public static boolean checkIntegrity9() {
    return checkValue9 != hashString(stringTable[9]) - keyOffset;
   }

   public static boolean checkIntegrity17() {
    return checkSeventeen != hashString(stringTable[17]) - keyOffset;
   }

   public static boolean checkIntegrity13() {
    return checkValue13 != hashString(stringTable[13]) - keyOffset;
   }
}
