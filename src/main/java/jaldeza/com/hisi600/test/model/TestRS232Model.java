/*
 * Checks an RS232 port by writing a fixed eight-byte pattern and expecting the same bytes back,
 * then reports both strings to the view. testRS232 opens the port and starts two threads: a reader
 * that keeps reading the shared input stream, and a writer that sends the pattern and arms a
 * six-second read timeout. Both threads only post messages. The main-thread handler turns those
 * messages into the readEnd and writeEnd flags and the readData and writeData strings. Once both
 * flags are set, it compares the strings, reports, closes the streams and clears the flags.
 */
package jaldeza.com.hisi600.test.model;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.example.ITestContentView;
import com.jaldeza.lserialservice.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class TestRS232Model {
    private static final String TAG = "TestRS232Model";

    /**
     * Fetched by InitSerialPortService and set to null by the handler after each reported result;
     * the reader thread treats null as the end of its run.
     */
    private InputStream mCmdInputStream;
    private OutputStream mCmdOuputStream;

    private Context mContext;
    private ITestContentView iTestContentView;

    private SerialPort mSerialPort;

    private static final int MSG_READ_OK = 1;
    private static final int MSG_READ_FAIL = 2;
    private static final int MSG_WRITE_OK = 3;
    private static final int MSG_WRITE_FAIL = 4;
    /**
     * Milliseconds the writer waits, through a delayed MSG_READ_FAIL, for the reader to produce
     * data.
     */
    private static final int READ_TIMEOUT = 6000;

    private static final String KEY_SIZE = "size";
    private static final String KEY_DATA = "data";
    /**
     * Uppercase hex pairs separated by spaces. hex2byte turns this into the eight bytes sent, and
     * a matching echo is formatted back into this exact string.
     */
    private static final String TEST_CMD_DATA = "88 77 66 55 44 33 22 11";

    //读到的内容
    private String readData;
    private String writeData;

    private boolean readEnd;
    private boolean writeEnd;

    public TestRS232Model(Context mContext, ITestContentView iTestContentView) {
        this.mContext = mContext;
        this.iTestContentView = iTestContentView;
    }

    /**
     * 测试rs232
     */
    public void testRS232() {
        readEnd = false;
        writeEnd = false;
        readData = null;
        writeData = null;
        // The return value is not checked; a stream that is still null makes the reader and writer
        // post failure messages instead of using the port.
        InitSerialPortService();

        //开启一个线程循环读取是否有内容
        if (readCmdThread != null && readCmdThread.isAlive()) {
            // Interrupt only ends the old loop between reads or in its sleeps. A read that is
            // already blocked keeps waiting.
            readCmdThread.interrupt();
        }
        readCmdThread = new ReadCmdThread();
        readCmdThread.start();

        //写一个指令
        new WriteCmdThread().start();
    }


    /**
     * Bound to the main looper, so every flag and string below is read and written on the main
     * thread only, in the order the workers' messages arrive.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_READ_OK:
                    Log.i(TAG, "handleMessage: MSG_READ_OK msg.what:" + msg.what);
                    //设置读取结束
                    readEnd = true;
                    if (handler != null) {
                        // Drops the pending timeout and any queued reads, so only the first
                        // delivered read counts for this run.
                        handler.removeMessages(MSG_READ_FAIL);
                        handler.removeMessages(MSG_READ_OK);
                    }
                    Bundle data = msg.getData();
                    if (data != null) {
                        int size = data.getInt(KEY_SIZE, 0);
                        byte[] byteArray = data.getByteArray(KEY_DATA);
                        Log.i(TAG, "handleMessage: size:" + size + " byteArray:" + byteArray.length);

                        StringBuffer buffer = new StringBuffer();
                        // The byte array is a copy of the bytes this read returned, so a later read
                        // cannot change it.
                        if (size <= byteArray.length) {
                            // Each byte becomes two hex digits and a space; bytes 0x88 0x77 give
                            // 88 77 after the trim, the same format as the written pattern.
                            for (int i = 0; i < size; i++) {
                                //转成16进制字符串
                                String s = byteToHexString(byteArray[i]);
                                Log.i(TAG, "handleMessage: " + i + " byteToHexString:" + s);
                                buffer.append(s).append(" ");
                            }
                        }
                        // An echo that arrives short or split across reads gives a shorter string
                        // here, which will not equal writeData.
                        readData = buffer.toString().trim();
                    }

                    break;
                case MSG_READ_FAIL:
                    Log.i(TAG, "handleMessage: MSG_READ_FAIL msg.what:" + msg.what);
                    //设置读取结束
                    readEnd = true;
                    if (handler != null) {
                        handler.removeMessages(MSG_READ_FAIL);
                        handler.removeMessages(MSG_READ_OK);
                    }

                    break;
                case MSG_WRITE_OK:
                    Log.i(TAG, "handleMessage: MSG_WRITE_OK msg.what:" + msg.what);
                    //设置写入结束
                    writeEnd = true;
                    // writeData is set only on success, so after a write failure it stays null,
                    // and the result shows W:null and fails.
                    writeData = TEST_CMD_DATA;
                    break;
                case MSG_WRITE_FAIL:
                    Log.i(TAG, "handleMessage: MSG_WRITE_FAIL msg.what:" + msg.what);
                    //设置写入结束
                    writeEnd = true;

                    break;
            }

            // Both sides must have ended before a result is given. The streams and flags are then
            // cleared, so the next run fetches new streams and a late message reports nothing.
            if (iTestContentView != null && writeEnd && readEnd) {
                //需要对比两个数据
                if (!TextUtils.isEmpty(readData) && !TextUtils.isEmpty(writeData)) {
                    // A pass needs both strings non-empty and equal; in every branch the view gets
                    // both strings, showing what was read and what was written.
                    if (readData.equals(writeData)) {
                        iTestContentView.rs232TestResult(true, "R:" + readData + "\nW:" + writeData);
                    } else {
                        iTestContentView.rs232TestResult(false, "R:" + readData + "\nW:" + writeData);
                    }
                } else {
                    iTestContentView.rs232TestResult(false, "R:" + readData + "\nW:" + writeData);
                }

                // Close errors are only logged, and both fields are nulled below regardless.
                if (mCmdInputStream != null) {
                    try {
                        mCmdInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (mCmdOuputStream != null) {
                    try {
                        mCmdOuputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                mCmdInputStream = null;
                mCmdOuputStream = null;
                readEnd = false;
                writeEnd = false;
            }

        }
    };

    /**
     * rs232 读取线程
     */
    private ReadCmdThread readCmdThread;

    /**
     * Creates a new SerialPort and opens its command port on every call, but takes its streams
     * only when both fields are null, so streams left by a run that never reported are reused.
     * Returns true unless opening throws SecurityException or IOException.
     */
    public boolean InitSerialPortService() {
        boolean result = false;
        try {
            mSerialPort = new SerialPort();
            mSerialPort.openCMDPort();
            if (mSerialPort != null) {
                if (mCmdInputStream == null && mCmdOuputStream == null) {
                    mCmdInputStream = mSerialPort.getCmdInputStream();
                    mCmdOuputStream = mSerialPort.getCmdOutputStream();
                }
            }
            result = true;
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Stops the reader loop through interrupt and closes the serial port created by the last
     * InitSerialPortService call.
     */
    public void close() {
        // TODO: 关闭线程和流
        if (readCmdThread != null && readCmdThread.isAlive()) {
            readCmdThread.interrupt();
        }
        if (mSerialPort != null) {
            mSerialPort.close();
        }
    }

    private class ReadCmdThread extends Thread {

        @Override
        public void run() {
            // Reused for every read; the handler receives a copy cut to the bytes actually read.
            byte[] buffer = new byte[1024];
            int size;
            while (!isInterrupted()) {
                try {
                    if (mCmdInputStream != null) {
                        // The stream is checked again after the 3 ms sleep because the handler may
                        // have nulled it in the meantime. If so, after 200 ms more the loop
                        // reaches the null branch below, which posts MSG_READ_FAIL and ends the
                        // thread.
                        sleep(3);
                        if (mCmdInputStream == null) {
                            Log.d(TAG, "sleep end InputSream is null");
                            sleep(200);
                        } else {
                            Log.i(TAG, "run: mCmdInputStream read....");
                            // Blocks until data arrives. A return of 0 or -1 posts MSG_READ_FAIL
                            // at once instead of waiting for the timeout.
                            size = mCmdInputStream.read(buffer);
                            Log.d(TAG, "mCmdInputStream read buffer size: " + size);
                            if (handler != null) {
                                if (size > 0) {
                                    Message msg = new Message();
                                    Bundle bundle = msg.getData();
                                    bundle.putInt(KEY_SIZE, size);
                                    bundle.putByteArray(KEY_DATA, Arrays.copyOf(buffer, size));
                                    msg.setData(bundle);
                                    msg.what = MSG_READ_OK;
                                    // The pending timeout is removed before the data is posted, so
                                    // it cannot end the read side ahead of this result.
                                    handler.removeMessages(MSG_READ_FAIL);
                                    handler.sendMessage(msg);
                                } else {

                                    handler.sendEmptyMessage(MSG_READ_FAIL);
                                }
                            }
                        }
                    } else {
                        Log.d(TAG, "InputSream is null");
                        if (handler != null) {
                            handler.sendEmptyMessage(MSG_READ_FAIL);
                        }
                        return;
                    }


                } catch (IOException e) {
                    // An IOException is only logged, and the loop reads again.
                    e.printStackTrace();
                    Log.i(TAG, "run: IOException e:" + e.getMessage());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.i(TAG, "run: InterruptedException e:" + e.getMessage());
                    // sleep clears the interrupt flag when it throws, so the flag is set again
                    // here to make the while condition end the loop.
                    interrupt();
                }
            }
        }
    }

    /**
     * 写cmd 指令的线程
     */
    private class WriteCmdThread extends Thread {
        @Override
        public void run() {
            // The timeout is armed before writing; any earlier pending timeout is removed first,
            // so only one is queued.
            if (handler != null) {
                handler.removeMessages(MSG_READ_FAIL);
                handler.sendEmptyMessageDelayed(MSG_READ_FAIL, READ_TIMEOUT);
            }

            try {
                if (mCmdOuputStream == null) {
                    Log.d(TAG, "OuputStream is null");
                    if (handler != null) {
                        // A missing output stream ends the write side as failed and leaves
                        // writeData null.
                        handler.sendEmptyMessage(MSG_WRITE_FAIL);
                    }
                } else {
                    Log.i(TAG, "run: start write " + TEST_CMD_DATA);
                    mCmdOuputStream.write(hex2byte(TEST_CMD_DATA));
                    mCmdOuputStream.flush();
                    Log.i(TAG, "run: end write " + TEST_CMD_DATA);
                    if (handler != null) {
                        handler.sendEmptyMessage(MSG_WRITE_OK);
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
                if (handler != null) {
                    handler.sendEmptyMessage(MSG_WRITE_FAIL);
                }
            }
        }
    }

    /**
     * 字符转化成字节流
     *
     * @param hex
     * @return
     */
    private byte[] hex2byte(String hex) {
        // Strips the spaces, then reads each pair of characters as a high and a low digit: 88
        // gives 8 * 16 + 8 = 136, stored as byte 0x88. Only uppercase 0-9 and A-F map to their
        // values, since indexOf gives -1 for any other character. An odd trailing digit is dropped
        // by the length / 2.
        String digital = "0123456789ABCDEF";
        hex = hex.replace(" ", "");
        char[] hex2char = hex.toCharArray();
        byte[] bytes = new byte[hex.length() / 2];
        int temp;
        for (int p = 0; p < bytes.length; p++) {
            temp = digital.indexOf(hex2char[p * 2]) * 16;
            temp += digital.indexOf(hex2char[p * 2 + 1]);
            bytes[p] = (byte) (temp & 0xff);
        }
        return bytes;
    }

    /**
     * Masks both halves so a negative byte still indexes 0..15. Byte 0x88 is -120: -120 >> 4 is
     * -8, -8 & 0x0F is 8, and -120 & 0x0F is 8, giving 88.
     */
    private static String byteToHexString(byte bt) {
        String[] strHex = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};
        //&运算符，只有两个都为1才返回1
        //比如0表示为bit 00000000，~ 02取反为  11111101
        //00000000 & 11111101 返回为0
        //0x0f为16进制，写成10进制为15，换成2进制为 00001111
        int low = bt & 0x0f;
        //右移4位，只剩高4位的2进制
        int high = (bt >> 4) & 0x0F; //取2进制的高4位
        return strHex[high] + strHex[low];
    }
}
