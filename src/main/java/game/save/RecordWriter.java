package game.save;

import app.util.ErrorLog;
import game.GameSettings;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * Buffers typed writes in memory. Nothing reaches the record store until commit.
 */
public final class RecordWriter {
    // 记录写入器
    private static String storeName;
    private ByteArrayOutputStream buffer;
    private DataOutputStream output;
    private RecordStore recordStore = null;

    // 创建记录数据库
    public RecordWriter(String storeName) {
        // storeName is static, so constructing another writer redirects commit and readRecord of
        // every existing instance.
        RecordWriter.storeName = storeName;
        try {
            // Opens the store, creating it if absent, and closes it again. commit and readRecord
            // reopen it by name. Errors are only reported.
            RecordStore.openRecordStore(RecordWriter.storeName, true).closeRecordStore();
        } catch (Exception e) {
            ErrorLog.report(e);
        }
        this.buffer = new ByteArrayOutputStream();
        this.output = new DataOutputStream(this.buffer);
    }

    // 提交并写入记录
    /** Answers whether the record was written; a failure is reported and answers false. */
    public final boolean commit() {
        try {
            // Flush before toByteArray so every written byte is in the buffer.
            output.flush(); // 刷新输出流
            byte[] data = this.buffer.toByteArray(); // 将字节流转换为字节
            if (GameSettings.debugEnabled)
                System.out.println("len=" + data.length);
            // 记录存储器打开
            this.recordStore = RecordStore.openRecordStore(storeName, true);
            // At most one record is kept. When any exists, record ID 1 is overwritten, which
            // assumes the first record added got ID 1.
            if (GameSettings.debugEnabled)
                System.out.println("databaseName=" + storeName);

            // 判断当前是否有记录数据
            if (recordStore.getNumRecords() > 0) {
                // 修改记录数据
                recordStore.setRecord(1, data, 0, data.length);
            } else {
                // 新增记录数据
                this.recordStore.addRecord(data, 0, data.length);
            }
            // Reset runs only after a successful write. On failure the buffered bytes stay, and
            // the next commit writes them again ahead of new data.
            this.buffer.reset(); // 重置打包流
            return true;
        } catch (Exception e) {
            ErrorLog.report(e);
            return false;
        } finally {
            if (this.recordStore != null) {
                this.recordStore.closeRecordStore();
            }
        }
    }

    /**
     * The write methods report IOException instead of throwing, so callers cannot tell that a
     * field was lost.
     */
    public final void writeByte(byte b) {
        try {
            this.output.writeByte(b);
        } catch (IOException e) {
            ErrorLog.report(e);
        }
    }

    public final void writeInt(int value) {
        try {
            this.output.writeInt(value);
        } catch (IOException e) {
            ErrorLog.report(e);
        }

    }

    public final void writeUTF(String s) {
        try {
            this.output.writeUTF(s);
        } catch (IOException e) {
            ErrorLog.report(e);
        }
    }

    public final void writeBoolean(boolean b) {
        try {
            this.output.writeBoolean(b);
        } catch (IOException e) {
            ErrorLog.report(e);
        }
    }

    /**
     * Only the low 16 bits are written.
     */
    public final void writeShort(int s) {
        try {
            this.output.writeShort(s);
        } catch (IOException e) {
            ErrorLog.report(e);
        }
    }

    /**
     * 读取记录：打开记录存储器，取得第一条记录，最后关闭存储器
     * 
     * @return 第一条记录的数据，出错时为 null
     */
    public final byte[] readRecord() {
        // Returns null on any error, including an empty store that has no record 1.
        byte[] data = null;
        try {
            this.recordStore = RecordStore.openRecordStore(storeName, true);

            // 从记录中读取通用数据
            data = this.recordStore.getRecord(1);
        } catch (Exception e) {
            ErrorLog.report(e);
        } finally {
            if (this.recordStore != null) {
                this.recordStore.closeRecordStore();
            }
        }
        return data;
    }

    /**
     * 将整型作为字节写入
     * 
     * @param value
     */
    public final void writeByteAsInt(int value) {
        // Only the low 8 bits are written, so 300 is stored as 44.
        try {
            this.output.writeByte(value);
        } catch (IOException e) {
            ErrorLog.report(e);
        }
    }
}
