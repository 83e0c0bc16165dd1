package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * 一个 RMS 记录仓库对应一个名字，仓库中只存一条记录（一段 DataOutput 数据）。
 * open 模式：1 读取已有记录，6 新建并写入（close 时写回）。
 */
public class RecordStreamBase {
    private String name;
    private DataInputStream in;
    private ByteArrayOutputStream bytes;
    private DataOutputStream out;

    /**
     * Errors are ignored, so deleting a store that does not exist does nothing.
     */
    public static void delete(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    /**
     * Mode 1 reads; any other mode only prepares an empty buffer, which close() stores. Read mode
     * returns false when the store is missing or holds no record.
     */
    public boolean open(String name, int mode) {
        this.name = name;
        try {
            if (mode == 1) {
                RecordStore store = RecordStore.openRecordStore(name, false);
                // Only record 1 is used; RMS record ids start at 1.
                byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
                store.closeRecordStore();
                if (data == null) {
                    return false;
                }
                in = new DataInputStream(new ByteArrayInputStream(data));
            } else {
                bytes = new ByteArrayOutputStream();
                out = new DataOutputStream(bytes);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void close() {
        try {
            // Only write mode stores anything; closing after a read just drops the stream.
            if (out != null) {
                out.flush();
                byte[] data = bytes.toByteArray();
                RecordStore store = RecordStore.openRecordStore(name, true);
                try {
                    // Record 1 is overwritten when present and added otherwise, so the store keeps
                    // a single record.
                    if (store.getNumRecords() > 0) {
                        store.setRecord(1, data, 0, data.length);
                    } else {
                        store.addRecord(data, 0, data.length);
                    }
                } finally {
                    // The store is closed even when writing fails.
                    store.closeRecordStore();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        in = null;
        out = null;
        bytes = null;
    }

    public int readInt() throws IOException {
        return in.readInt();
    }

    public boolean readBoolean() throws IOException {
        return in.readBoolean();
    }

    public String readUTF() throws IOException {
        return in.readUTF();
    }

    public void writeInt(int value) throws IOException {
        out.writeInt(value);
    }

    public void writeBoolean(boolean value) throws IOException {
        out.writeBoolean(value);
    }

    public void writeUTF(String value) throws IOException {
        out.writeUTF(value);
    }
}
