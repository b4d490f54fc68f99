/*
 * Burns an HDCP key from a USB drive into the device and reports pass or fail to the view.
 * testHdcp first calls initDb, which uses scanDB to find mac.db, opens it once through DBOpt and
 * records its folder. setHdcp then gets the key name for the current barcode from getHdcpKeyName,
 * reads the matching .bin file from the HDCP14 or HDCP22 subfolder of that folder, and hands its
 * bytes and name to HitvManager. The database handle, folder path and serial code are fields
 * shared by these calls, so initDb has to run before the others.
 */
package jaldeza.com.hisi600.test.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.example.ITestContentView;
import com.hisilicon.android.tvapi.HitvManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import jaldeza.com.hisi600.test.MainActivity;
import jaldeza.com.hisi600.test.common.DBOpt;

/**
 * Hdcp测试model
 * 逻辑：
 * 1. 读取U盘中的mac.db，按sn读出hdcp key名称（hdcp14和hdcp22）
 * 2. 读取U盘对应目录下的hdcp名称bin文件，写入hdcp key 和 hdcp key 名称
 */
public class TestHdcpModel {
    private String TAG = "testHdcp";

    private Context mContext;
    private ITestContentView iTestContentView;

    private static final String DB_NAME = "mac.db";
    private static final String MAC_TableName = "snMacTables";

    /**
     * Opened by the first initDb call that finds the file and reused after that; it stays null if
     * the file was never found.
     */
    DBOpt mHdcpDb = null;
    /**
     * Taken at construction and read again from MainActivity.barcode on every initDb call, so the
     * latest scanned barcode is the one looked up.
     */
    private String mSncode = MainActivity.barcode;

    private String hdcpName = "";
    private String dbFilePath = "";
    /**
     * Folder that holds mac.db, with its trailing separator; it stays empty until initDb finds the
     * file, and the key file paths are built on it.
     */
    private String dbDirPath = "";

    public TestHdcpModel(Context mContext, ITestContentView iTestContentView) {
        this.mContext = mContext;
        this.iTestContentView = iTestContentView;
    }

    /**
     * 开始测试
     *
     * @param hdcpType
     */
    public void testHdcp(int hdcpType) {
        // The return value is not checked. If the file was never found, mHdcpDb is null, so
        // selectData throws inside getHdcpKeyName, its catch yields an empty name, and setHdcp
        // returns false.
        initDb();
        boolean res = setHdcp(hdcpType);
        String resStr;
        if (res) {
            resStr = "通过";
        } else {
            resStr = "不通过";
        }
        // Type 0 goes to the hdcp14 result and any other value to the hdcp22 result, matching the
        // column and folder choice in getHdcpKeyName and setHdcp.
        if (hdcpType == 0) {
            iTestContentView.hdcp14TestResult(res, resStr);
        } else {
            iTestContentView.hdcp22TestResult(res, resStr);
        }


    }

    /**
     * 产测工具打开u盘中的mac.db 文件
     */
    public boolean initDb() {
        boolean result = true;
        mSncode = MainActivity.barcode;
        //拿到文件路径
        File file = scanDB();
        if (file != null && file.exists()) {   //如果U盘中有mac.db文件则打开数据库
            // Only the first successful call opens the database. Later calls keep the existing
            // handle and paths but return false, even though the file exists.
            if (mHdcpDb == null) {
                dbFilePath = file.getAbsolutePath();
                // Cuts the path at the first occurrence of the file name, so /mnt/sda1/mac.db
                // gives /mnt/sda1/ with the slash kept.
                dbDirPath = dbFilePath.substring(0, dbFilePath.indexOf(DB_NAME));
                mHdcpDb = new DBOpt(mContext, dbFilePath);
            } else {
                result = false;
            }
        } else {   //如果U盘下不存在mac.db数据文件，提示未读取到文件
            Log.d(TAG, "DB file is not exist !!!!");
            Toast.makeText(mContext, "Can't find factory_mac.db in USB !!!", Toast.LENGTH_LONG).show();
            result = false;
        }
        return result;
    }

    /**
     * 从产测工具中获取 HDCP名称
     *
     * @param iHdcp
     * @return
     */

    private String getHdcpKeyName(int iHdcp) {
        try {
            // With no serial code there is no lookup. The empty string returned here, like the
            // null and exception cases below, makes setHdcp skip writing.
            if (TextUtils.isEmpty(mSncode)) {
                return "";
            } else {
                Log.d(TAG, "sn:" + mSncode);
                Toast.makeText(mContext, mSncode, Toast.LENGTH_LONG).show();
            }

            String value;
            if (iHdcp == 0) {
                value = mHdcpDb.selectData(MAC_TableName, "sn", "hdcp14", mSncode);
            } else {
                value = mHdcpDb.selectData(MAC_TableName, "sn", "hdcp22", mSncode);
            }
            if (value != null) {
                // Appends the extension, so a stored name K001 becomes K001.bin. setHdcp uses this
                // both as the file name and as the key name it burns.
                return value + ".bin";
            }
            return "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * @param iHdcp
     * @return 是否写入成功
     */
    private boolean setHdcp(int iHdcp) {
        boolean result = false;
        String keyName = getHdcpKeyName(iHdcp);

        if (!keyName.isEmpty()) {   //如果HDCP 名称不为空
            File keyFile;
            if (iHdcp == 0) {
                // With dbDirPath /mnt/sda1/ and name K001.bin, this resolves to
                // /mnt/sda1/HDCP14/K001.bin.
                keyFile = new File(dbDirPath + "/HDCP14" + "/" + keyName);
            } else {
                keyFile = new File(dbDirPath + "/HDCP22" + "/" + keyName);
            }
            Log.d(TAG, "keyfile:" + keyFile.getAbsolutePath());
            InputStream is = null;
            if (keyFile.exists() && keyFile.canRead()) {
                byte[] data = new byte[1024];
                int length = 0;
                try {
                    is = new FileInputStream(keyFile.getAbsolutePath());
                    BufferedInputStream bis = new BufferedInputStream(is);
                    // A single read of at most 1024 bytes. If it throws, length stays 0 and the
                    // size check below fails.
                    length = bis.read(data);
                    bis.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                Log.d(TAG, "length" + length);
                // Only a read of exactly 320 or 864 bytes is burned. Any other count, including a
                // file longer than the buffer, leaves the result false.
                if (length == 320 || length == 864) {
                    int ret = HitvManager.getInstance().getCusEx().cus_set_hdcp_key(data, length);
                    if (ret == 0) {
                        // The name is written only after the key write returns 0, and the test
                        // passes only when both calls return 0.
                        ret = HitvManager.getInstance().getCusEx().cus_set_hdcp_key_name(keyName, iHdcp);
                    }
                    Log.d(TAG, "burn name:" + ret);
                    if (ret == 0) {
                        Toast.makeText(mContext, "升级HDCP ok", Toast.LENGTH_LONG).show();
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Looks under the mnt directory for subfolders whose names start with sd, other than sdcard,
     * and returns the first regular file named mac.db directly inside one of them, in listing
     * order. It returns null when there is none.
     */
    private File scanDB() {
        File mnt = new File("mnt");
        if (mnt.exists() && mnt.isDirectory()) {
            File[] mntDirs = mnt.listFiles();
            if (mntDirs != null) {
                for (File file : mntDirs) {
                    if (file.isDirectory()) {
                        String mntName = file.getName();  //拿到文件名
                        if (mntName.startsWith("sd") && !mntName.equals("sdcard")) {
                            File[] sdPathFiles = file.listFiles();
                            if (sdPathFiles != null) {
                                for (File dbFile : sdPathFiles) {
                                    if (dbFile.isFile() && dbFile.getName().equals(DB_NAME)) {
                                        return dbFile;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Turns each byte into two uppercase hex digits; & 0xFF maps a negative byte into 0..255
     * first. Byte 0xAB gives 171: 171 >>> 4 is 10, giving A, and 171 & 0x0F is 11, giving B, so
     * the result is AB.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];//>>>逻辑右移
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];//0x0F为F，取16进制后4位
        }
        return new String(hexChars);
    }

}
