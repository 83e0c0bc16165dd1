/*
 * Parses a compiled script from a binary stream into tables: string names, lazy values paired with
 * label/value records, a frame count, labels, texts, and clips made of byte chunks. It then loads
 * one .s file for each name in the string table. loadFromFile reads the script out of a .rc
 * archive chosen from the path's first segment. loadFromResource reads a plain resource, unless
 * Resources.debugFlag routes it to loadFromFile. After loading, createSession builds GameWorld
 * objects that share the path, mode and frame count, and the index lookups search the clip and
 * entry tables by name.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public class ScriptLoader {
    /**
     * Copied into every session built by createSession; loading never sets it.
     */
    public int mode;
    /**
     * Incremented by each createSession call and reset through setCounter.
     */
    private int counter = 0;
    public String scriptPath;
    private InputStream stream;
    private DataInputStream dataIn;
    public String[] strings;
    /**
     * One LazyValue is created per entry, so the same index addresses both states and entries.
     */
    public LazyValue[] states;
    public Record[] entries;
    public int frameCount;
    public String[] labels;
    public Resource[] clips;
    public String[] texts;
    private String fallbackPath = null;

    public ScriptLoader() {
    }

    public void setCounter(int i) {
        this.counter = i;
    }

    public void loadFromFile(String fullPath) {
        this.scriptPath = fullPath;

        try {
            // 路径带子目录时从同名的 .rc 包中读取
            int pos = fullPath.indexOf('/', 1);
            String archivePath;
            // The search starts at index 1, which skips a leading slash, so a single-segment path
            // such as /intro has no later slash and uses the shared /ss.rc archive.
            if (pos == -1) {
                archivePath = "/ss.rc";
            } else {
                String[] parts = Utils.split(fullPath, '/');
                archivePath = "/" + parts[0] + ".rc";
            }

            ResourceArchive archive = null;

            // Open failures are only printed; archive stays null and the read below is skipped.
            try {
                archive = ResourceArchive.open(archivePath);
            } catch (Exception e) {
                e.printStackTrace();
            }

            ByteArrayInputStream input = null;

            try {
                if (archive != null) {
                    byte[] buffer = archive.getBytes(fullPath);
                    input = new ByteArrayInputStream(buffer);
                    // The archive is closed as soon as the script bytes are copied out, because
                    // parsing works from the in-memory buffer.
                    archive.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                archive.close();
            }

            this.dataIn = new DataInputStream(input);
            // A missing archive or script leaves input null, so the method returns with the tables
            // untouched and no .s files loaded.
            if (input == null) {
                System.out.println("脚本" + fullPath + "没有找到");
                return;
            }

            // The read order must match the file: string table, entry records, frame count,
            // labels, texts, then clips. Each table is an int count followed by that many items,
            // with strings in readUTF format.
            int len1 = this.dataIn.readInt();
            this.strings = new String[len1];

            int i;
            for(i = 0; i < len1; ++i) {
                this.strings[i] = this.dataIn.readUTF();
            }

            len1 = this.dataIn.readInt();
            this.states = new LazyValue[len1];
            this.entries = new Record[len1];

            for(i = 0; i < len1; ++i) {
                this.states[i] = new LazyValue();
                this.entries[i] = new Record(this);
                this.entries[i].label = this.dataIn.readUTF();
                this.entries[i].value = this.dataIn.readInt();
            }

            this.frameCount = this.dataIn.readInt();
            len1 = this.dataIn.readInt();
            this.labels = new String[len1];

            for(i = 0; i < len1; ++i) {
                this.labels[i] = this.dataIn.readUTF();
            }

            len1 = this.dataIn.readInt();
            this.texts = new String[len1];

            for(i = 0; i < len1; ++i) {
                this.texts[i] = this.dataIn.readUTF();
            }

            len1 = this.dataIn.readInt();
            this.clips = new Resource[len1];

            // Each clip holds a name, an int size, a chunk count, and then for each chunk a byte
            // length followed by that many single bytes.
            for(i = 0; i < len1; ++i) {
                this.clips[i] = new Resource();
                this.clips[i].name = this.dataIn.readUTF();
                this.clips[i].size = this.dataIn.readInt();
                int len2 = this.dataIn.readInt();
                this.clips[i].chunks = new byte[len2][];

                for(int j = 0; j < len2; ++j) {
                    int len3 = this.dataIn.readInt();
                    this.clips[i].chunks[j] = new byte[len3];

                    for(int k = 0; k < len3; ++k) {
                        this.clips[i].chunks[j][k] = this.dataIn.readByte();
                    }
                }
            }

            this.dataIn = null;
            input = null;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // The dependent scripts load only after the whole file has parsed, one /<name>.s per
        // string-table entry.
        int cnt = this.strings.length;

        for(int i = 0; i < cnt; ++i) {
            ResourceLoader.load("/" + this.strings[i] + ".s");
        }

    }

    /**
     * Reads the same layout as loadFromFile, but straight from a resource stream; in debug mode it
     * delegates entirely to loadFromFile.
     */
    public void loadFromResource(String fullPath) {
        if (Resources.debugFlag) {
            this.loadFromFile(fullPath);
        } else {
            this.scriptPath = fullPath;

            try {
                this.stream = GameMenuCanvas.openResource(this.getClass(), fullPath);
                this.dataIn = new DataInputStream(this.stream);
                // Wrapping a null stream in a DataInputStream does not throw; only a read would,
                // so this check comes before any read.
                if (this.stream == null) {
                    System.out.println("脚本" + fullPath + "没有找到");
                    return;
                }

                int len1 = this.dataIn.readInt();
                this.strings = new String[len1];

                int i;
                for(i = 0; i < len1; ++i) {
                    this.strings[i] = this.dataIn.readUTF();
                }

                len1 = this.dataIn.readInt();
                this.states = new LazyValue[len1];
                this.entries = new Record[len1];

                for(i = 0; i < len1; ++i) {
                    this.states[i] = new LazyValue();
                    this.entries[i] = new Record(this);
                    this.entries[i].label = this.dataIn.readUTF();
                    this.entries[i].value = this.dataIn.readInt();
                }

                this.frameCount = this.dataIn.readInt();
                len1 = this.dataIn.readInt();
                this.labels = new String[len1];

                for(i = 0; i < len1; ++i) {
                    this.labels[i] = this.dataIn.readUTF();
                }

                len1 = this.dataIn.readInt();
                this.texts = new String[len1];

                for(i = 0; i < len1; ++i) {
                    this.texts[i] = this.dataIn.readUTF();
                }

                len1 = this.dataIn.readInt();
                this.clips = new Resource[len1];

                for(i = 0; i < len1; ++i) {
                    this.clips[i] = new Resource();
                    this.clips[i].name = this.dataIn.readUTF();
                    this.clips[i].size = this.dataIn.readInt();
                    int len2 = this.dataIn.readInt();
                    this.clips[i].chunks = new byte[len2][];

                    for(int j = 0; j < len2; ++j) {
                        int len3 = this.dataIn.readInt();
                        this.clips[i].chunks[j] = new byte[len3];

                        for(int k = 0; k < len3; ++k) {
                            this.clips[i].chunks[j][k] = this.dataIn.readByte();
                        }
                    }
                }

                // The stream is closed and cleared only after the full read succeeds.
                this.stream.close();
                this.dataIn = null;
                this.stream = null;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            int cnt = this.strings.length;

            for(int i = 0; i < cnt; ++i) {
                ResourceLoader.load("/" + this.strings[i] + ".s");
            }

        }
    }

    /**
     * frameCount is assigned after init(), so the loaded frame count replaces whatever init leaves
     * there, while scriptPath and mode are already set when init runs.
     */
    public GameWorld createSession(MessageHandler handler) {
        ++this.counter;
        GameWorld session = new GameWorld(handler);
        session.scriptPath = this.scriptPath;
        session.mode = this.mode;
        session.init();
        session.frameCount = this.frameCount;
        return session;
    }

    /**
     * Linear search by exact name that returns the first match's position, or -1; clips must
     * already be loaded.
     */
    public int indexOfClip(String target) {
        int count = this.clips.length;

        for(int i = 0; i < count; ++i) {
            if (this.clips[i].name.equals(target)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Unlike indexOfClip, this returns the matching record's stored value rather than its
     * position. It returns -1 when no label matches, which cannot be told apart from a stored
     * value of -1.
     */
    public int indexOfEntry(String target) {
        int count = this.entries.length;

        for(int i = 0; i < count; ++i) {
            if (this.entries[i].label.equals(target)) {
                return this.entries[i].value;
            }
        }

        return -1;
    }
}
