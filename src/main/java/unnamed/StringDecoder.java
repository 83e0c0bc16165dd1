package unnamed;

/**
 * Script dialogue text to TalkScreen's control characters:
 * "$s[n]" string variable, "$i[n]" int variable, "$r[n]" role name, "$c[n]" colour (-1 = default)
 * become \1[n], \2[n], \3[n], \4[n]; a newline becomes \5; "$$" is a plain '$'. Anything else stays.
 */
public class StringDecoder {
    private StringDecoder() {
    }

    public static String decode(String text) {
        int length = text.length();
        StringBuffer out = new StringBuffer(length);
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                out.append('\5');
            } else if (c == '$' && i + 1 < length && text.charAt(i + 1) == '$') {
                out.append('$');
                i++;
            } else if (c == '$' && i + 2 < length && text.charAt(i + 2) == '['
                    && "sirc".indexOf(text.charAt(i + 1)) >= 0) {
                out.append((char) ("sirc".indexOf(text.charAt(i + 1)) + 1));
                i++;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
