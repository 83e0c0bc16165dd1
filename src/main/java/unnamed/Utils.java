/*
 * Static helpers for loading images and resources, random numbers, sorting, splitting strings,
 * reading big- or little-endian binary values from streams, and formatting a ratio with two
 * decimals. A static initializer sets up the default small plain system font.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public class Utils {
    private static Random random = new Random();
    private static Font defaultFont;
    public static int fontSize;
    public static int fontStyle;

    private Utils() {
    }

    
    /**
     * Returns null, after printing the path, when the image cannot be loaded.
     */
    public static GameImage loadImage(String resourcePath) {
        GameImage image = null;
        try {
            image = GameImage.fromPathOrBytes(resourcePath, null);
        } catch (IOException ex) {
            System.out.println("can't load image" + resourcePath);
        } 
        return image;
    }

    
    public static InputStream openResource(String path) {
        // path.getClass() is String.class, so a path without a leading slash is looked up relative
        // to the java.lang package; resources need absolute paths such as "/config.ini".
        return path.getClass().getResourceAsStream(path);
    }

    
    public static int randomBelow(int max) {
        // Clearing the sign bit keeps the result in 0..max-1; max must be positive, because 0
        // throws ArithmeticException.
        return (random.nextInt() & 0x7FFFFFFF) % max;
    }

    
    public static int randomBetween(int min, int max) {
        // Both ends are inclusive: randomBetween(3, 5) asks randomBelow(3) for 0..2 and adds 3.
        return randomBelow(max - min + 1) + min;
    }

    
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static Font getDefaultFont() {
        return defaultFont;
    }

    /**
     * Sorts array[left..right] in place, with both ends inclusive and the middle element as pivot.
     * The evaluator compares two elements, returns negative, zero or positive, and decides the
     * order through sortKey and ascending.
     */
    public static void quickSort(Object[] array, int left, int right,
            boolean ascending, int sortKey, Evaluator evaluator) {
        int i = left;
        int j = right;

        if (right > left) {
            Object pivot = array[(left + right) / 2];

            while (i <= j) {
                while (i < right && evaluator.evaluate(array[i], pivot, sortKey, ascending) < 0) {
                    i++;
                }
                while (j > left
                        && evaluator.evaluate(array[j], pivot, sortKey, ascending) > 0) {
                    j--;
                }
                if (i <= j) {
                    // Elements the evaluator calls equal are not swapped, but both indices still
                    // move on.
                    if (evaluator.evaluate(array[i], array[j], sortKey, ascending) != 0) {
                        Object tmp = array[i];
                        array[i] = array[j];
                        array[j] = tmp;
                    }
                    i++;
                    j--;
                }
            }
            // After partitioning, j ends the left part and i starts the right one; each part is
            // sorted only if it has more than one element.
            if (left < j) {
                quickSort(array, left, j, ascending, sortKey, evaluator);
            }
            if (i < right) {
                quickSort(array, i, right, ascending, sortKey, evaluator);
            }
        }
    }

    
    public static String[] split(String input, char delimiter) {
        String[] result = null;

        // Empty pieces are dropped, so "a,,b," split on ',' gives {"a","b"}; null input, or input
        // with no pieces such as ",,", returns null.
        if (input != null) {
            Vector parts = new Vector();
            int start = 0;
            int len = input.length();

            for (int i = 0; i < len; i++) {
                if (input.charAt(i) == delimiter) {
                    if (i - start >= 1) {
                        parts.addElement(input.substring(start, i));
                    }
                    start = i + 1;
                } else {
                    if (i == len - 1) {
                        parts.addElement(input.substring(start, len));
                    }
                }
            }

            int size = parts.size();
            if (size != 0) {
                result = new String[size];
                for (int i = 0; i < size; i++) {
                    result[i] = (String) parts.elementAt(i);
                }
            }
        }
        return result;
    }

    public static int readUnsignedByte(InputStream in) throws IOException {
        int i = in.read();
        if (i < 0) {
            throw new EOFException();
        }
        return i;
    }

    /*
     * Reads a 4-byte int; byteOrder 0 is big-endian, anything else little-endian
     */
    public static int readInt(InputStream in, int byteOrder) throws IOException {
        int i1 = in.read();
        int i2 = in.read();
        int i3 = in.read();
        int i4 = in.read();
        // InputStream.read returns -1 at end of stream, so OR-ing the four bytes gives a negative
        // value if any byte is missing.
        if ((i1 | i2 | i3 | i4) < 0) {
            throw new EOFException();
        } else if (byteOrder == 0) {
            // Bytes 01 02 03 04 give 0x01020304 here and 0x04030201 in little-endian order.
            return (i1 << 24) + (i2 << 16) + (i3 << 8) + (i4 << 0);
        } else {
            return (i1 << 0) + (i2 << 8) + (i3 << 16) + (i4 << 24);
        }
    }

    /*
     * Reads an unsigned 2-byte value; byteOrder 0 is big-endian, anything else little-endian
     */
    public static int readShort(InputStream in, int byteOrder) throws IOException {
        int i1 = in.read();
        int i2 = in.read();
        if ((i1 | i2) < 0) {
            throw new EOFException();
        } else if (byteOrder == 0) {
            // The result is unsigned, in the range 0..65535.
            return (i1 << 8) + (i2 << 0);
        } else {
            return (i1 << 0) + (i2 << 8);
        }
    }

    /*
     * Type 0: a length byte followed by little-endian 16-bit chars
     */
    public static String readString(InputStream in, int stringType) {
        try {
            switch (stringType) {
            case 0: {
                StringBuffer buf = new StringBuffer();
                // The length is one unsigned byte, so a string holds at most 255 chars.
                int len = readUnsignedByte(in);
                buf.setLength(len);
                for (int i = 0; i < len; i++) {
                    buf.setCharAt(i, (char) readShort(in, 1));
                }
                return buf.toString();
            }
            // Any other type prints a message and returns null, as does an I/O error while
            // reading.
            default:
                System.out.println("不支持的格式:" + stringType);
                break;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            System.out.println("字符串格式错误:" + stringType);
            return null;
        }
        return null;
    }

    public static String formatRatio(long numerator, long denominator) {
        // Both parts are truncated: 7/4 gives "1.75", and 1/20 gives frac 5, padded to "0.05"; a
        // zero denominator throws ArithmeticException.
        long whole = numerator / denominator;
        long frac = numerator % denominator * 100L / denominator;
        StringBuffer buf = new StringBuffer();
        buf.append(whole);
        buf.append(".");
        // two decimal places: pad a single digit
        if (frac >= 0 && frac < 10) {
            buf.append('0');
        }
        buf.append(frac);
        return buf.toString();
    }

    static {
        defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontSize = 6;
        fontStyle = 7;
    }

}
