/*
 * Turns a plain text file into an input device: a daemon thread reads the file about once a second
 * and, when it holds text, empties it and hands the text to every registered InputListener on the
 * Swing event thread. loadProperties must run first, since it builds the file path from the
 * directory and file name settings. open creates the file and starts the thread, and close
 * interrupts it. Listeners added through addInputListener are called in registration order, one
 * after another.
 */
package com.jalratro.workbench.device;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.SwingUtilities;

public class FileAsynchronousInputDevice implements AsynchronousInputDevice {

    /**
     * Interrupts any poll thread when finalized, after the superclass finalizer runs.
     */
    @Override
    public void finalize() throws Throwable {
        super.finalize();
        close();
    }

    @Override
    public void loadProperties(Properties properties) {
        deviceId = properties.getProperty("id");

        deviceName = properties.getProperty("device_name");

        // 输入文件目录，为空则采用控制程序的缺省配置
        String inputDirectory = properties.getProperty("input_directory");
        // A missing or empty input_directory keeps the JVM working directory, and only the last
        // path element is created if it is absent.
        if (inputDirectory != null && inputDirectory.length() > 0) {
            this.inputDirectory = inputDirectory;
        }
        // 输入文件目录，不存在则建立
        File inputDirectoryFile = new File(this.inputDirectory);
        if (!inputDirectoryFile.exists()) {
            inputDirectoryFile.mkdir();
        }

        // 输入文件文件名
        String inputFileName = properties.getProperty("input_file_name");
        if (inputFileName != null && inputFileName.length() > 0) {
            this.inputFileName = inputFileName;
        }

        // For example, directory "/var/in" and the default name give "/var/in/INPUT.txt". A
        // directory already ending in '/' or '\\' gets no extra separator.
        inputFilePath = this.inputDirectory;
        // 如果文件路径不是'\\'或'/'结尾，则加上
        if (inputFilePath.charAt(inputFilePath.length() - 1) != '\\'
                && inputFilePath.charAt(inputFilePath.length() - 1) != '/') {
            inputFilePath += File.separator;
        }
        inputFilePath += this.inputFileName;
    }

    @Override
    public String getId() {
        return deviceId;
    }

    @Override
    public String getName() {
        return deviceName;
    }

    @Override
    public void open() throws IOException {
        // The file is created up front. A FileNotFoundException on a poll is only printed, and
        // polling goes on.
        File inFile = new File(inputFilePath);
        if (!inFile.exists()) {
            inFile.createNewFile();
        }
        pollThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The loop reads the pollThread field on each pass, so it relies on close
                    // interrupting the thread. The outer catch swallows the InterruptedException
                    // from sleep and any other Throwable, ending the thread silently.
                    while (!pollThread.isInterrupted()) {
                        try {
                        // 判断输入文件是否有内容
                        FileInputStream inFileStream = new FileInputStream(inputFilePath);
                        // 读取输入文件内容
                        final String content;
                        // The count from available is read in one call and decoded with the
                        // platform default charset; zero means there is nothing to deliver this
                        // pass.
                        int availableBytes = inFileStream.available();
                        if (availableBytes > 0) {
                            byte[] contentBytes = new byte[availableBytes];
                            inFileStream.read(contentBytes);
                            content = new String(contentBytes);

                            // 清空输入文件内容
                            FileWriter fieldFileWriter = new FileWriter(inputFilePath);
                            fieldFileWriter.write("");
                            fieldFileWriter.close();
                        } else {
                            content = "";
                        }
                        inFileStream.close();

                        if (content.length() > 0) {
                            for (final InputListener listener : inputListeners) {
                                try {
                                    // invokeAndWait blocks the poll thread until the listener
                                    // finishes on the event thread, so a slow listener delays the
                                    // next poll. A listener's exception is printed and the
                                    // remaining listeners still run.
                                    SwingUtilities.invokeAndWait(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.input(content);
                                        }
                                    });
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            } // endfor
                        } // endif
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // Sleeps after every pass, including failed ones, so an unreadable file is
                        // retried each second.
                        Thread.sleep(1000);
                    } // endwhile
                } catch (Throwable e) {
                }
            }
        }, FileAsynchronousInputDevice.class.getSimpleName());
        // As a daemon, the thread does not keep the JVM alive.
        pollThread.setDaemon(true);
        pollThread.start();
    }

    @Override
    public void close() throws IOException {
        // A second call finds the field null and does nothing, and open after close starts a new
        // thread.
        if (pollThread != null) {
            pollThread.interrupt();
            pollThread = null;
        }
    }

    public void addInputListener(InputListener listener) {
        inputListeners.add(listener);
    }

    public void removeInputListener(InputListener listener) {
        inputListeners.remove(listener);
    }

    // 设备ID
    private String deviceId;

    // 设备名称
    private String deviceName;

    // 输入文件目录
    private String inputDirectory = System.getProperty("user.dir");

    // 输入文件文件名
    private String inputFileName = "INPUT.txt";

    private String inputFilePath;

    private ArrayList<InputListener> inputListeners = new ArrayList<>();

    private Thread pollThread = null;
}
