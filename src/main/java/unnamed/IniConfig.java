/*
 * Parses key=value text into a string table and caches raw resource bytes across instances. The
 * constructor takes the given bytes, or loads a resource by name through a shared cache when they
 * are null or empty; both paths feed load, which reads lines with readLine and stores trimmed
 * pairs. readLine detects a UTF-16 little-endian byte order mark on the first read and otherwise
 * treats each byte as one character. getInt and getString then look values up with caller
 * defaults.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * INI config file parser with resource caching.
 */
public class IniConfig {

    Hashtable entries = new Hashtable();
    /**
     * -1 means not yet detected, 0 one byte per character, 1 UTF-16 little-endian; reset restores
     * -1 so every load detects again.
     */
    int encoding;
    static short bufferSize = 1024;
    /**
     * Shared by all instances; cacheOrder keeps insertion order so the oldest name is evicted
     * first.
     */
    static Hashtable resourceCache = new Hashtable();
    static Vector cacheOrder = new Vector();

    public IniConfig() {
        encoding = -1;
    }

    public IniConfig(String resourceName, byte[] data) {
        this();

        if (data == null || data.length < 1) {
            loadResource(resourceName);
        } else {
            loadBytes(data);
        }
    }

    public void reset() {
        entries.clear();
        encoding = -1;
    }

    /**
     * Clears first, so a null stream or I/O error leaves an empty table and returns false;
     * reaching end of stream returns true.
     */
    public boolean load(InputStream is) {
        reset();

        if (is == null) {
            return false;
        }

        try {
            while (true) {
                String line = readLine(is);
                if (line == null) {
                    return true;
                }

                // Empty lines and lines starting with ';' are skipped, and lines without '=' are
                // ignored.
                if (!line.equals("")) {
                    if (line.charAt(0) == ';') {
                        // comment line, skip
                    } else {
                        // Splits at the first '=', so values may contain '=': "A = b=c" gives key
                        // "A" and value "b=c". A repeated key replaces the earlier value.
                        int eqIdx = line.indexOf("=");
                        if (eqIdx != -1) {
                            String key = line.substring(0, eqIdx);
                            String value = line.substring(eqIdx + 1, line.length());
                            key = key.trim();
                            value = value.trim();
                            entries.put(key, value);
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean loadBytes(byte[] data) {
        if (data == null) {
            return false;
        }

        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        if (bais == null) {
            return false;
        }

        boolean result = load(bais);

        try {
            bais.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Reads until end of stream in chunks of bufferSize; a non-positive initialSize falls back to
     * bufferSize.
     */
    public static byte[] readAll(InputStream is, int initialSize) throws IOException {
        if (initialSize <= 0) {
            initialSize = bufferSize;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream(initialSize);
        byte[] buf = new byte[bufferSize];
        int len = 0;

        while ((len = is.read(buf)) >= 0) {
            baos.write(buf, 0, len);
        }

        buf = null;
        return baos.toByteArray();
    }

    public boolean loadResource(String resourceName) {
        InputStream is = null;
        byte[] data = null;
        Class type = resourceName.getClass();

        if (resourceCache.containsKey(resourceName)) {
            data = (byte[]) resourceCache.get(resourceName);
        } else {
            // Evicts one entry only when more than 25 are held, so the cache peaks at 26 entries.
            if (resourceCache.size() > 25) {
                String oldest = (String) cacheOrder.elementAt(0);
                resourceCache.remove(oldest);
                cacheOrder.removeElementAt(0);
                oldest = null;
            }

            Class clazz = type;
            type = null;
            is = GameMenuCanvas.openResource(clazz, resourceName);

            try {
                // Any exception here, including a null stream, leaves data null, so the method
                // returns false and caches nothing.
                data = readAll(is, 1024);
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            is = null;
            if (data == null) {
                return false;
            }

            resourceCache.put(resourceName, data);
            cacheOrder.addElement(resourceName);
        }

        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        if (bais == null) {
            return false;
        }

        boolean result = load(bais);

        try {
            bais.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns null only when the stream is already at its end; an empty line returns "".
     */
    private String readLine(InputStream is) throws IOException {
        StringBuffer result = new StringBuffer();
        int ch = is.read();

        if (ch == -1) {
            return null;
        }

        int ch2 = 0;

        if (encoding == -1) {
            // A first byte of 255 is taken as the byte order mark: its second byte is skipped and
            // the first character's two bytes are read.
            if (ch == 255) {
                is.skip(1L);
                ch = is.read();
                ch2 = is.read();
                encoding = 1;
            } else {
                encoding = 0;
            }
        } else if (encoding == 1) {
            ch2 = is.read();
        }

        switch (encoding) {
            case 0:
                while (ch != -1) {
                    // CR ends the line and the next byte is skipped, consuming a CR LF pair; a
                    // lone LF stays in the text.
                    if (ch == 13) {
                        is.skip(1L);
                        break;
                    }
                    result.append((char) ch);
                    ch = is.read();
                }
                break;
            case 1:
                while (ch != -1 && ch2 != -1) {
                    if (ch == 13 && ch2 == 0) {
                        is.skip(2L);
                        break;
                    }
                    // Low byte first: bytes 0x41 0x00 give 'A'.
                    int combined = (ch & 255) | ((ch2 & 255) << 8);
                    result.append((char) combined);
                    ch = is.read();
                    ch2 = is.read();
                }
                break;
            case 2:
                break;
            default:
                return null;
        }

        return result.toString();
    }

    public int getInt(String key, int defaultValue) {
        String val = (String) entries.get(key);
        if (val == null) {
            return defaultValue;
        }
        // A non-numeric value throws NumberFormatException instead of returning the default.
        return Integer.parseInt(val);
    }

    public String getString(String key, String defaultValue) {
        String val = (String) entries.get(key);
        if (val == null) {
            return defaultValue;
        }
        return val;
    }

}
