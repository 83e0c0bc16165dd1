package unnamed;

import java.io.InputStream;
import java.util.Vector;

/**
 * /gamedb/*.db 表读取：UTF-8 文本，一行一条记录，字段以 ',' 分隔，第 0 列为 id。
 * 最近读过的一张表缓存在内存中，release() 丢弃缓存。
 */
public class Config {
    private static String cachedPath;
    private static Vector rows;

    private Config() {
    }

    private static Vector table(String path) {
        if (path.equals(cachedPath)) {
            return rows;
        }
        Vector result = new Vector();
        try {
            InputStream in = GameMenuCanvas.openResource(null, path);
            String[] lines = Utils.split(new String(IniConfig.readAll(in, 1024), "UTF-8"), '\n');
            in.close();
            for (int i = 0; lines != null && i < lines.length; i++) {
                String line = lines[i].trim();
                if (line.length() > 0) {
                    result.addElement(Utils.split(line, ','));
                }
            }
        } catch (Exception e) {
            System.out.println("can't load table " + path);
        }
        cachedPath = path;
        rows = result;
        return result;
    }

    /** 返回第 0 列等于 key 的那一行的第 column 列，没有时返回 null。 */
    public static String lookup(String path, String key, int column) {
        Vector table = table(path);
        for (int i = 0; i < table.size(); i++) {
            String[] row = (String[]) table.elementAt(i);
            if (row[0].equals(key)) {
                return column < row.length ? row[column] : null;
            }
        }
        return null;
    }

    /** 返回每一行的第 column 列。 */
    public static String[] readLines(String path, int column) {
        Vector table = table(path);
        String[] result = new String[table.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((String[]) table.elementAt(i))[column];
        }
        return result;
    }

    public static void release() {
        cachedPath = null;
        rows = null;
    }
}
