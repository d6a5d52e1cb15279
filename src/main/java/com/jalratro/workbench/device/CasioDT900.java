/*
 * Drives a handheld terminal through native functions of HOSTCM32.DLL, called via JNative, to
 * receive a file from it (jobcmd 0) or send one to it (jobcmd 1). The constructor fills in default
 * serial and handshake settings. loadProperties then overrides the port, speed, data length, stop
 * bit and the exchange directory and file name. uploadFile and downloadFile both go through
 * transferFile, which runs one fixed sequence per call: reset and fill the handheld ID table, open
 * the port, poll for a connection, fetch connection info, transfer, then disconnect and close. The
 * two inner classes pack settings into fixed-layout native memory blocks for these calls.
 */
package com.jalratro.workbench.device;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.ResourceBundle;

import org.xvolks.jnative.JNative;
import org.xvolks.jnative.Type;
import org.xvolks.jnative.exceptions.NativeException;
import org.xvolks.jnative.pointers.Pointer;
import org.xvolks.jnative.pointers.memory.GlobalMemoryBlock;

public class CasioDT900 implements DataCollector {
    /**
     * Sets defaults for the serial settings and the handshake record. loadProperties later
     * overwrites speed, length and sbit, while parity, the timeouts, the retry count and the stop
     * keys keep these values.
     */
    public CasioDT900() {
        // 握手编码
        handsetInfo.htid = "&&&&&&";

        // 文件收发操作码：0：从手持器接收；1：发送到手持器
        handsetInfo.jobcmd = 0;

        // 奇偶校验
        portConfig.parity = 0;

        // 数据包接收完成间隔（ms）
        portConfig.ptout = 100;

        // 操作超时（ms）
        portConfig.ctout = 1000;

        // 重传次数
        portConfig.cretry = 99;

        // 终止键
        portConfig.stopkey1 = 2;

        // 终止键
        portConfig.stopkey2 = 0;

        // 串口速率
        portConfig.speed = 0;

        // 数据长度
        portConfig.length = 0;

        // 停止位
        portConfig.sbit = 1;
    }

    /**
     * Expects the factory to have put "id" into the properties, and every numeric property falls
     * back silently when it is missing or unparsable. Must run before a transfer, because it sets
     * portNumber and makes sure the exchange directory exists.
     */
    @Override
    public void loadProperties(Properties properties) {
        // 手持器ID
        handsetId = properties.getProperty("id");

        // 设备型号
        deviceName = properties.getProperty("device_name");

        // 串口号，传给控件时减1（串口1为0，串口2为1...）
        String port_name = properties.getProperty("port_name");

        // 默认为串口1（控制程序代码中的0）
        try {
            // Drops the first three characters and subtracts one, so "COM2" gives 1 and "COM1"
            // gives 0. A missing, too short or non-numeric name throws inside the try and leaves
            // portNumber at its previous value, 0 by default.
            portNumber = Integer.parseInt(port_name.substring(3, port_name
                    .length())) - 1;
        } catch (Exception e) {
        }

        // 串口速率
        int portSpeed = 0;
        String port_speed = properties.getProperty("port_speed");
        try {
            portSpeed = Integer.parseInt(port_speed);
        } catch (Exception e) {
        }
        // A missing or non-numeric port_speed leaves 0, and negatives are clamped to 0, so speed
        // ends up 0 unless a non-negative number is given.
        portConfig.speed = portSpeed < 0 ? 0 : portSpeed;

        // 数据长度
        int dataLength = 0;
        String data_length = properties.getProperty("data_length");
        try {
            dataLength = Integer.parseInt(data_length);
        } catch (Exception e) {
        }
        portConfig.length = dataLength < 0 ? 0 : dataLength;

        // 停止位
        int stopBit = 0;
        String stop_bit = properties.getProperty("stop_bit");
        try {
            stopBit = Integer.parseInt(stop_bit);
        } catch (Exception e) {
        }
        // Unlike speed and length, a negative value maps to 1 here. A missing or unparsable
        // stop_bit stays 0 and is stored as 0, replacing the constructor's 1.
        portConfig.sbit = stopBit < 0 ? 1 : stopBit;

        // 文件交换目录，为空则采用控制程序的缺省配置
        String exchangeDirectory = properties
                .getProperty("exchange_directory");
        // A missing or empty property keeps the default, the JVM working directory taken from
        // user.dir.
        if (exchangeDirectory != null && exchangeDirectory.length() > 0) {
            this.exchangeDirectory = exchangeDirectory;
        }
        // 文件交换目录，不存在则建立
        File exchangeDirectoryFile = new File(this.exchangeDirectory);
        if (!exchangeDirectoryFile.exists()) {
            // Only the last path element is created, since mkdir rather than mkdirs is used.
            exchangeDirectoryFile.mkdir();
        }

        // 文件交换文件名
        String exchangeFileName = properties
                .getProperty("exchange_file_name");
        // Only the bare name is kept; an upload returns it joined to the exchange directory.
        if (exchangeFileName != null && exchangeFileName.length() > 0) {
            this.exchangeFileName = exchangeFileName;
        }
    }

    @Override
    public String getId() {
        return handsetId;
    }

    @Override
    public String getName() {
        return deviceName;
    }

    /**
     * @param inFileName
     *            要发送的文件名
     * @param jobCmd
     *            操作码：0：接收；1：发送
     * @return 接收到的文件名，发送时为发送的文件名
     * @throws IOException
     */
    private String transferFile(String inFileName, int jobCmd)
            throws IOException {
        // Any exception from the native calls or the resource lookups is rethrown at the end as an
        // IOException carrying only the message, so callers lose the original type and stack
        // trace.
        try {
            String outFileName = inFileName;
            // For an upload the result is always exchangeFileName joined to the directory, not a
            // name reported by the handheld.
            String rtnFileName = exchangeFileName;

            // 清除可连接的手持器ID表
            JNative hst_idtblclr = new JNative("HOSTCM32.DLL",
                    "hst_idtblclr");
            hst_idtblclr.setRetVal(Type.INT);
            // Clears the table first so each transfer registers only the current htid; the return
            // value of this call is not checked.
            hst_idtblclr.invoke();

            // 设置可连接的手持器ID
            JNative hst_idtbladd = new JNative("HOSTCM32.DLL",
                    "hst_idtbladd");
            // handsetInfo.htid may have been replaced by loadFromPointer in an earlier transfer,
            // so later calls register the ID read back from the handheld rather than the
            // constructor's value.
            hst_idtbladd.setParameter(0, Type.STRING, handsetInfo.htid);
            hst_idtbladd.setRetVal(Type.INT);
            hst_idtbladd.invoke();
            if (hst_idtbladd.getRetValAsInt() != 0) {
                throw new Exception(resources
                        .getString("MSG_ADD_HANDSET_ID_FAULT"));
            }

            // 打开串口
            JNative hst_open = new JNative("HOSTCM32.DLL", "hst_open");
            // portNumber is zero-based, for example 0 for COM1. A fresh 36-byte InitTbl block is
            // built from portConfig for this call.
            hst_open.setParameter(0, portNumber);
            hst_open.setParameter(1, portConfig.createPointer());
            hst_open.setRetVal(Type.INT);
            hst_open.invoke();
            if (hst_open.getRetValAsInt() != 0) {
                throw new Exception(resources.getString("MSG_OPEN_COM_FAULT"));
            }

            // Everything after a successful open sits inside this try, so disconnect and close run
            // even when polling or the transfer fails. Failures before the port opens skip them.
            try {
                // 联机连接
                JNative hst_polling = new JNative("HOSTCM32.DLL",
                        "hst_polling");
                // A 4-byte native int set to 1 is passed by pointer together with the value 1, and
                // both go to hst_polling unchanged on every retry.
                Pointer flag = new Pointer(new GlobalMemoryBlock(4));
                flag.setIntAt(0, 1);
                hst_polling.setParameter(0, flag);
                hst_polling.setParameter(1, 1);
                hst_polling.setRetVal(Type.INT);

                // 循环等待手持器联机，事先取当前时间
                Calendar now = Calendar.getInstance();
                Date n1 = now.getTime();

                int conStatus = 0;
                // Polls with no pause until the call returns a positive value or the elapsed whole
                // seconds exceed 5. Because of integer division, 5999 ms gives 5 and keeps looping
                // while 6000 ms gives 6 and stops, so the wait lasts just under six seconds.
                do {
                    hst_polling.invoke();
                    conStatus = hst_polling.getRetValAsInt();
                    // 如果超出时间则退出循环
                } while (((Calendar.getInstance().getTime().getTime() - n1.getTime()) / 1000) <= 5
                        && conStatus <= 0);
                // Only a positive poll result counts as connected; zero or a negative value at the
                // timeout ends in the overtime error below.
                if (conStatus > 0) {
                    // 如果联机连接成功
                    handsetInfo.jobcmd = jobCmd;
                    JNative hst_getcinffirst = new JNative(
                            "HOSTCM32.DLL", "hst_getcinffirst");
                    Pointer pHandsetInfo = handsetInfo.createPointer();
                    hst_getcinffirst.setParameter(0, pHandsetInfo);
                    hst_getcinffirst.setRetVal(Type.INT);
                    hst_getcinffirst.invoke();

                    // Copies the native record back, overwriting every field of handsetInfo
                    // including htid and jobcmd. The strings are decoded with the platform default
                    // charset.
                    handsetInfo.loadFromPointer(pHandsetInfo);
                    // This fails when the call returned non-zero or the reported direction differs
                    // from the request.
                    if (hst_getcinffirst.getRetValAsInt() != 0
                            || jobCmd != handsetInfo.jobcmd) {
                        throw new Exception(
                                resources
                                        .getString(jobCmd == 0 ? "MSG_DATA_UPLOAD_FAULT"
                                                : "MSG_DATA_DOWNLOAD_FAULT"));
                    }
                    // After the check above, jobcmd here always equals the requested jobCmd.
                    if (handsetInfo.jobcmd == 0) {
                        // 上载
                        String rtnDirectory = exchangeDirectory;
                        // 如果文件路径不是'\\'或'/'结尾，则加上
                        if (rtnDirectory.charAt(rtnDirectory.length() - 1) != '\\'
                                && rtnDirectory.charAt(rtnDirectory.length() - 1) != '/') {
                            rtnDirectory += File.separator;
                        }
                        JNative hst_filerecv = new JNative("HOSTCM32.DLL",
                                "hst_filerecv");
                        hst_filerecv.setParameter(0, Type.STRING,
                                rtnDirectory);
                        hst_filerecv.setParameter(1, handsetInfo
                                .createPointer());
                        hst_filerecv.setRetVal(Type.INT);
                        hst_filerecv.invoke();

                        if (hst_filerecv.getRetValAsInt() != 0) {
                            throw new Exception(
                                    resources
                                            .getString("MSG_DATA_UPLOAD_FAULT"));
                        }
                        // With the defaults this yields the working directory, a separator and
                        // PD.txt.
                        rtnFileName = rtnDirectory + rtnFileName;
                    } else {
                        // 下载
                        handsetInfo.fileno = 1;
                        File f = new File(inFileName);
                        handsetInfo.filesize = (int) f.length();
                        JNative hst_filesend = new JNative("HOSTCM32.DLL",
                                "hst_filesend");
                        hst_filesend.setParameter(0, Type.STRING,
                                inFileName);
                        hst_filesend.setParameter(1, handsetInfo
                                .createPointer());
                        hst_filesend.setRetVal(Type.INT);
                        hst_filesend.invoke();

                        if (hst_filesend.getRetValAsInt() != 0) {
                            throw new Exception(
                                    resources
                                            .getString("MSG_DATA_DOWNLOAD_FAULT"));
                        }
                        // A download returns the input name unchanged, and downloadFile ignores
                        // it.
                        rtnFileName = outFileName;
                    }
                } else {
                    throw new Exception(
                            resources.getString("MSG_OVERTIME_OR_DATA_TRANSFER_FAULT"));
                }
            } finally {
                JNative hst_disconnect = new JNative("HOSTCM32.DLL",
                        "hst_disconnect");
                // The disconnect and close results are read but not checked. A NativeException
                // thrown here replaces any exception already in flight.
                hst_disconnect.setParameter(0, 1);
                hst_disconnect.setParameter(1, handsetInfo
                        .createPointer());
                hst_disconnect.setRetVal(Type.INT);
                hst_disconnect.invoke();
                hst_disconnect.getRetValAsInt();

                // 关闭串口
                JNative hst_close = new JNative("HOSTCM32.DLL", "hst_close");
                hst_close.setRetVal(Type.INT);
                hst_close.invoke();
                hst_close.getRetValAsInt();
            }
            return rtnFileName;
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    @Override
    public String uploadFile() throws IOException {
        // Passing null works because inFileName is only read in the send branch.
        return transferFile(null, 0);
    }

    @Override
    public void downloadFile(String fileName) throws IOException {
        transferFile(fileName, 1);
    }

    /**
     * Mirrors a 28-byte native record: a 6-byte htid at offset 0, a 2-byte htdmy at 6, then five
     * 4-byte ints at offsets 8 to 24. createPointer and loadFromPointer must keep the same
     * offsets.
     */
    private class CInfTbl {
        public String htid; // 握手编码

        public String htdmy; // 虚拟编码

        public int adv;

        public int fileno; // 文件个数

        public int filesize; // 文件大小

        public int jobcmd; // 操作码

        public int datatype; // 数据类型

        /**
         * Allocates a new block on every call and zeroes it, so unset bytes and a null htdmy read
         * as zero. Each field is then written at its fixed offset.
         */
        public Pointer createPointer() throws NativeException {
            Pointer result = new Pointer(new GlobalMemoryBlock(getSizeOf()));
            result.zeroMemory();
            result.setStringAt(0, htid);
            if (htdmy != null) {
                result.setStringAt(6, htdmy);
            }
            result.setIntAt(8, adv);
            result.setIntAt(12, fileno);
            result.setIntAt(16, filesize);
            result.setIntAt(20, jobcmd);
            result.setIntAt(24, datatype);
            return result;
        }

        public void loadFromPointer(Pointer cinfTbl) throws NativeException {
            // Reads exactly six and then two raw bytes, so every byte in those ranges, including
            // zero padding, ends up in the Java strings.
            byte[] _htid = new byte[6];
            for (int i = 0; i < 6; i++) {
                _htid[i] = cinfTbl.getAsByte(i);
            }
            htid = new String(_htid);
            byte[] _htdmy = new byte[2];
            for (int i = 0; i < 2; i++) {
                _htdmy[i] = cinfTbl.getAsByte(i + 6);
            }
            htdmy = new String(_htdmy);
            adv = cinfTbl.getAsInt(8);
            fileno = cinfTbl.getAsInt(12);
            filesize = cinfTbl.getAsInt(16);
            jobcmd = cinfTbl.getAsInt(20);
            datatype = cinfTbl.getAsInt(24);
        }

        public int getSizeOf() {
            return 28;
        }
    }

    /**
     * Nine 4-byte ints at offsets 0 through 32 form the 36-byte serial settings block passed to
     * hst_open, and the field order must match those offsets.
     */
    private class InitTbl {
        public int speed; // 串口速率

        public int length; // 数据长度

        public int parity; // 奇偶校验

        public int sbit; // 停止位

        public int ptout; // 数据包接收完成间隔（ms）

        public int ctout; // 操作超时（ms）

        public int cretry; // 重传次数

        public int stopkey1; // 终止键

        public int stopkey2; // 终止键

        public Pointer createPointer() throws NativeException {
            // No zeroMemory call is needed because the nine writes cover all 36 bytes.
            Pointer result = new Pointer(new GlobalMemoryBlock(getSizeOf()));
            result.setIntAt(0, speed);
            result.setIntAt(4, length);
            result.setIntAt(8, parity);
            result.setIntAt(12, sbit);
            result.setIntAt(16, ptout);
            result.setIntAt(20, ctout);
            result.setIntAt(24, cretry);
            result.setIntAt(28, stopkey1);
            result.setIntAt(32, stopkey2);
            return result;
        }

        public int getSizeOf() {
            return 36;
        }
    }

    /**
     * The bundle base name is the full class name plus Res. A missing bundle makes class
     * initialization fail.
     */
    private static ResourceBundle resources = ResourceBundle
            .getBundle(CasioDT900.class.getName() + "Res");

    // 手持器ID
    private String handsetId;

    // 设备型号
    private String deviceName;

    // 端口编号
    private int portNumber = 0;

    // 文件交换目录
    private String exchangeDirectory = System.getProperty("user.dir");

    // 文件交换文件名
    private String exchangeFileName = "PD.txt";

    /**
     * Shared by every transfer; loadProperties writes speed, length and sbit into it.
     */
    private InitTbl portConfig = new InitTbl();

    /**
     * Holds the handshake record between calls: transferFile sets jobcmd, fileno and filesize, and
     * loadFromPointer overwrites it from the handheld's reply.
     */
    private CInfTbl handsetInfo = new CInfTbl();
}
