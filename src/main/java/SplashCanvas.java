/*
 * Shows a centered splash image on a black full-screen canvas for about two seconds, then hands
 * control to the game. The image comes from a resource that is decrypted with RC4, keyed by a
 * SHA-1 digest of header bytes and a 16-byte key built from decoded strings. A second SHA-1 digest
 * over the header and plaintext checks the result. The cipher and hash keep their state in
 * instance fields, so resetHash must precede hashUpdate and finishDigest, and initRc4 must precede
 * rc4Crypt.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashCanvas extends Canvas implements Runnable
{
    /**
     * Target length of one frame in milliseconds; run sleeps off whatever part of it rendering did
     * not use.
     */
    private int frameDelay;
    private long durationMs;
    private long elapsed;
    public static MIDlet midlet;
    private Image splashImage;
    /**
     * The first byte of an encrypted resource must equal this value or decryptPayload rejects it.
     */
    private byte magic;
    private final byte[] rc4State = new byte[256];
    private int rc4I, rc4J;
    /**
     * Running SHA-1 chaining values, set by resetHash and added to by each hashBlock.
     */
    private int hashA, hashB, hashC, hashD, hashE;
    /**
     * Counts bits, not bytes, of the whole blocks hashed so far (512 per block); padding adds the
     * buffered tail to form the message length.
     */
    private long byteCount;
    /**
     * Number of bytes waiting in block for a complete 64-byte block.
     */
    private int bufferLength;
    private byte[] block;
    private int[] schedule;
    private static String[] stringTable;
    public static int[] keyWords = new  int[20];
    private int stepIndex = 0;



    /**
     * Standard RC4 key schedule; key and state bytes are signed, but masking j with 0xFF keeps
     * every index in 0 to 255.
     */
    private final void initRc4(byte[] key)
    {
        for (int i = 0; i < 256; i++) rc4State[i] = (byte) i;
        for (int i = 0, j = 0; i < 256; i++)
        {
            j = (j + rc4State[i] + key[i % key.length]) & 0xFF;
            byte t = rc4State[i]; rc4State[i] = rc4State[j]; rc4State[j] = t;
        }
        rc4I = 0; rc4J = 0;
    }


    private final void rc4Apply(byte[] data, int off, int len)
    {
        rc4Crypt(data, off, data, off, len);
    }


    /**
     * XORs len bytes with the keystream, where the last parameter is that length; in and out may
     * be the same array. Saving i and j in fields makes successive calls continue one stream.
     */
    private final void rc4Crypt(byte[] in, int inOff, byte[] out, int outOff, int from)
    {
        int i = rc4I;
        int j = rc4J;
        for (int k = 0; k < from; k++)
        {
            i = (i + 1) & 0xFF; j = (j + rc4State[i]) & 0xFF;
            byte t = rc4State[i]; rc4State[i] = rc4State[j]; rc4State[j] = t;
            // Masking the sum of two signed state bytes with 0xFF gives a valid index even when
            // one or both are negative.
            out[outOff + k] = (byte) (in[inOff + k] ^ rc4State[(rc4State[i] + rc4State[j]) & 0xFF]);
        }
        rc4I = i; rc4J = j;
    }


    /**
     * Loads the SHA-1 initial chaining values and allocates fresh block and schedule buffers,
     * which writeDigest later frees.
     */
    private final void resetHash()
    {
        hashA = 0x67452301; hashB = 0xEFCDAB89;
        hashC = 0x98BADCFE; hashD = 0x10325476; hashE = 0;
        byteCount = 0L;
        bufferLength = 0;
        hashE = 0xC3D2E1F0;
        block = new byte[64];
        schedule = new int[80];
    }


    /**
     * When earlier bytes are buffered and the new input can fill the block, it tops the block up
     * and hashes it first; with 60 bytes buffered and 10 new ones, 4 complete the block and 6 stay
     * buffered.
     */
    private final void hashUpdate(byte[] in, int offset, int length)
    {
        if (bufferLength > 0)
        {
            int toFill = 64 - bufferLength;
            if (length >= toFill)
            {
                System.arraycopy(in, offset, block, bufferLength, toFill);
                hashBlock(block, 0);
                bufferLength = 0;
                offset += toFill;
                length -= toFill;
            }
        }
        while (length >= 64)
        {
            hashBlock(in, offset);
            offset += 64;
            length -= 64;
        }
        // The tail under 64 bytes waits for the next update or for padding in writeDigest.
        System.arraycopy(in, offset, block, bufferLength, length);
        bufferLength += length;
    }


    private final byte[] finishDigest()
    {
        byte[] digest = new byte[20];
        writeDigest(digest, 0);
        return digest;
    }


    /**
     * Appends 0x80, zeros up to byte 56 and the 64-bit big-endian bit length; more than 55
     * buffered bytes push the padding into an extra block. With the 23 bytes decryptPayload first
     * hashes (7 + 16), the length field is 184 bits.
     */
    private final void writeDigest(byte[] out, int off)
    {
        if (block != null)
        {
            int pos = bufferLength;
            long bits = byteCount + (pos << 3);
            block[pos++] = (byte) 0x80;
            if (pos > 56)
            {
                while (pos < 64) block[pos++] = 0;
                hashBlock(block, 0);
                pos = 0;
            }
            while (pos < 56) block[pos++] = 0;
            writeIntBE(block, 56, (int) (bits >> 32));
            writeIntBE(block, 60, (int) bits);
            hashBlock(block, 0);
            // With block nulled, a second call skips padding and rewrites the same digest.
            block = null;
            schedule = null;
        }
        writeIntBE(out, off, hashA);
        writeIntBE(out, off + 4, hashB);
        writeIntBE(out, off + 8, hashC);
        writeIntBE(out, off + 12, hashD);
        writeIntBE(out, off + 16, hashE);
    }


    /**
     * One SHA-1 compression: sixteen big-endian words are expanded to eighty with a one-bit left
     * rotation, run through four twenty-round stages and added into the chaining values.
     */
    private final void hashBlock(byte[] in, int offset)
    {
        int a, b, c, d, e, temp;
        int[] w = schedule;
        for (int i = 0; i < 16; i++)
        {
            w[i] = (in[offset] << 24) | ((in[offset + 1] & 0xFF) << 16)
                    | ((in[offset + 2] & 0xFF) << 8) | (in[offset + 3] & 0xFF);
            offset += 4;
        }
        for (int i = 16; i < 80; i++)
        {
            temp = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
            w[i] = (temp << 1) | (temp >>> 31);
        }
        a = hashA; b = hashB; c = hashC; d = hashD; e = hashE;
        int i = 0;
        for (; i < 20; i++)
        {
            temp = (a << 5) | (a >>> 27);
            temp += (b & c) | ((~b) & d);
            temp += e + w[i] + 0x5A827999;
            e = d; d = c; c = (b << 30) | (b >>> 2); b = a; a = temp;
        }
        for (; i < 40; i++)
        {
            temp = (a << 5) | (a >>> 27);
            temp += (b ^ c) ^ d;
            temp += e + w[i] + 0x6ED9EBA1;
            e = d; d = c; c = (b << 30) | (b >>> 2); b = a; a = temp;
        }
        for (; i < 60; i++)
        {
            temp = (a << 5) | (a >>> 27);
            temp += ((b & c) | (b & d)) | (c & d);
            temp += e + w[i] + 0x8F1BBCDC;
            e = d; d = c; c = (b << 30) | (b >>> 2); b = a; a = temp;
        }
        for (; i < 80; i++)
        {
            temp = (a << 5) | (a >>> 27);
            temp += (b ^ c) ^ d;
            temp += e + w[i] + 0xCA62C1D6;
            e = d; d = c; c = (b << 30) | (b >>> 2); b = a; a = temp;
        }
        hashA += a; hashB += b; hashC += c; hashD += d; hashE += e;
        byteCount += 512L;
    }


    private static void writeIntBE(byte[] out, int off, int v)
    {
        out[off] = (byte) (v >>> 24);
        out[off + 1] = (byte) (v >>> 16);
        out[off + 2] = (byte) (v >>> 8);
        out[off + 3] = (byte) v;
    }

    public SplashCanvas() {magic = 2;}


    public SplashCanvas(MIDlet m)
    {
        magic = 2;
        frameDelay = 50;
        durationMs = 2000L;
        elapsed = 0L;
        midlet = m;
        loadSplashImage();
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }


    /**
     * Returns the current Displayable, or null when there is none or it is a SplashCanvas.
     */
    public static Displayable getForeignDisplayable()
    {
        return Display.getDisplay(midlet).getCurrent() == null ? null : ((Display.getDisplay(midlet).getCurrent() instanceof SplashCanvas) ? null : Display.getDisplay(midlet).getCurrent());
    }


    public final void startThread()
    {
        Thread thread = new Thread(this);
        thread.start();
    }


    /**
     * Each frame decodes one keyWords entry and repaints synchronously. elapsed grows only by the
     * time slept, or by a full frameDelay when the frame ran long, so a 12 ms frame sleeps and
     * counts 38 ms.
     */
    public final void run()
    {
        long frameStart;
        int frameDuration;
        while (elapsed <= durationMs)
        {
            // While the canvas is hidden the loop neither sleeps nor advances elapsed, so the
            // countdown pauses.
            if (isShown())
            {
                frameStart = System.currentTimeMillis();
                decodeKeyWord();
                repaint();
                serviceRepaints();
                frameDuration = (int) (System.currentTimeMillis() - frameStart);
                if (frameDuration < frameDelay)
                {
                    try {Thread.sleep(frameDelay - frameDuration);}
                    catch (Exception ex) {}
                    elapsed += frameDelay - frameDuration;
                }
                else {elapsed += frameDelay;}
            }
        }
        onStop();
        try {startGame();}
        catch (Exception ex) {}
    }


    private final void onStop()
    {

    }


    /**
     * The resource is looked up relative to the String class under the name decoded from
     * stringTable[0]; any failure, including a null result from decryption, prints the trace and
     * ends the MIDlet.
     */
    private final void loadSplashImage()
    {
        try
        {
            byte[] imageData = readEncryptedResource(decodeString("").getClass().getResourceAsStream(decodeString(stringTable[0])));

            splashImage = Image.createImage(imageData, 0, imageData.length);
        }

        catch (Exception ex)
        {
            ex.printStackTrace();
            midlet.notifyDestroyed();
        }
    }


    /**
     * Reads the stream in 1 KB chunks, then builds the 16-byte key from the first 8 bytes of
     * decoded stringTable[2] and then stringTable[1]. Any exception, such as a failed check in
     * decryptPayload, gives null, and the stream is closed either way.
     */
    public final byte[] readEncryptedResource(InputStream stream)
    {
        byte[] buffer = new byte[1024];
        int bytesRead = -1;
        try
        {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            while ((bytesRead = stream.read(buffer)) > 0) output.write(buffer, 0, bytesRead);
            byte[] key = new byte[16];
            System.arraycopy(decodeString(stringTable[2]).getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString(stringTable[1]).getBytes(), 0, key, 8, 8);
            return(decryptPayload(key, output.toByteArray()));
        }
        catch (Exception ex)
        {
            return null;
        }
        finally
        {
            try { stream.close(); } catch (Exception ex) {}
        }
    }


    /**
     * The char cast keeps the low 16 bits of an entry, so each decoded entry becomes a single char
     * value; stepIndex keeps counting past 20 without touching the array.
     */
    private final void decodeKeyWord()
    {
        if (stepIndex < 20) keyWords[stepIndex] = decodeString(""+(char) keyWords[stepIndex]).charAt(0);
        stepIndex++;
    }


    public final void startGame() throws Exception
    {
        ((OpalQuest) midlet).setupGame();
        ((OpalQuest) midlet).resumeGame();
    }


    protected final void paint(Graphics g)
    {
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        if (splashImage != null) g.drawImage(splashImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
    }


    /**
     * Byte 0 is the magic value, and bytes 1 to 7 are hashed with the key to form the RC4 key.
     * Bytes from 8 on are decrypted. The plaintext starts with a size word and a word that must be
     * -1, and its last 20 bytes hold a digest of the 8 header bytes and all earlier plaintext. For
     * 100 input bytes, 92 are decrypted, the digest sits at 72 to 91 and 64 data bytes are copied
     * from 8.
     */
    private final byte[] decryptPayload(byte[] key, byte[] input)
    {
        int inputLength = input.length;
        if (inputLength < 8 + 28 || input[0] != magic) throw new IllegalArgumentException();
        resetHash();
        hashUpdate(input, 1, 7);
        hashUpdate(key, 0, key.length);
        initRc4(finishDigest());
        byte[] inputBuffer = new byte[inputLength - 8];
        rc4Crypt(input, 8, inputBuffer, 0, inputLength - 8);
        resetHash();
        hashUpdate(input, 0, 8);
        hashUpdate(inputBuffer, 0, inputLength - 28);
        byte[] digest = finishDigest();
        for (int i = 0; i < 20; i++)
        {
            if (digest[i] != inputBuffer[inputLength - 28 + i])throw new IllegalArgumentException();
        }
        int size = readIntBE(inputBuffer, 0);
        int sum = readIntBE(inputBuffer, 4);
        byte[] result = new byte[size];
        if (sum == -1)
        {
            System.arraycopy(inputBuffer, 8, result, 0, inputLength - 36);
            return result;
        }
        throw new IllegalArgumentException();
    }


    private static int readIntBE(byte[] in, int off)
    {
        return ((in[off] & 0xFF) << 24) | ((in[off + 1] & 0xFF) << 16)
                | ((in[off + 2] & 0xFF) << 8) | (in[off + 3] & 0xFF);
    }


    /**
     * Each char c at position p becomes (c - 1) XOR p, so 'b' at position 0 becomes 'a'.
     */
    public static String decodeString(String decoded)
    {
        char[] array = new char[decoded.length()];
        decoded.getChars(0, decoded.length(), array, 0);
        char index = 0;
        for (int i = 0; i < array.length; i++)
        {
            char currentChar = array[i];
            int value = currentChar & 0xFFFF;
            char key = (char)(value - 1);
            array[i] = (char)(key ^ index);
            index++;
        }
        return( new String(array));
    }


    /**
     * Runs before any instance exists, filling keyWords for decodeKeyWord and decoding the three
     * names that loadSplashImage and readEncryptedResource read by index.
     */
    static
    {
        keyWords[0] = -79616734;
        keyWords[1] = 544733844;
        keyWords[2] = -1896104699;
        keyWords[3] = 1152093947;
        keyWords[4] = 1221136930;
        keyWords[5] = 544733844;
        keyWords[6] = 43917010;
        keyWords[7] = -914282309;
        keyWords[8] = 704107593;
        keyWords[9] = 576721666;
        keyWords[10] = -1782503940;
        keyWords[11] = -1782503940;
        keyWords[12] = 790769882;
        keyWords[13] = -1123722926;
        keyWords[14] = -1031083682;
        keyWords[15] = 623009811;
        keyWords[16] = -1300750268;
        keyWords[17] = 1588754464;
        keyWords[18] = -1031083682;
        keyWords[19] = 102305096;
        stringTable = new String[]
        {
            decodeString("1Srtcsj.fav"), decodeString("iaveUe\u00872"), decodeString("qtgtUe\u00871")
        };
        System.out.println("good");
        System.out.println("good");
        System.out.println("good");
    }
}
