/*
 * Stand-in for the board's serial port library. It opens the command port's device file, whose
 * path the setting board.serial.port gives, for reading and writing. A FIFO is a loopback plug.
 */
package com.jaldeza.lserialservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class SerialPort {
    private RandomAccessFile cmdPort;

    public void openCMDPort() throws IOException {
        File device = new File(System.getProperty("board.serial.port", ""));
        if (!device.exists()) {
            throw new FileNotFoundException("no serial port at " + device);
        }
        cmdPort = new RandomAccessFile(device, "rw");
    }

    public InputStream getCmdInputStream() throws IOException {
        return new FileInputStream(cmdPort.getFD());
    }

    public OutputStream getCmdOutputStream() throws IOException {
        return new FileOutputStream(cmdPort.getFD());
    }

    public void close() {
        try {
            if (cmdPort != null) cmdPort.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
