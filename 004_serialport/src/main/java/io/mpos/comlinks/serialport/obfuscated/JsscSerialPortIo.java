/*
 * Wraps one jssc SerialPort, opened at 115200 baud with 8 data bits, 1 stop bit and no parity.
 * Incoming bytes are polled on a scheduler and passed to registered listeners. Outgoing data is
 * queued on a separate writer thread and sent in 1024-byte chunks. openPort creates the port
 * instance; closePortTemporarily and resetPort close and reopen that same instance, while
 * closePort drops it. The result of the last write is kept in a flag that isAvailable reads, and
 * isReady probes the port name to tell whether the device is still present.
 */
package io.mpos.comlinks.serialport.obfuscated;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.logger.Log;
import io.mpos.shared.errors.DefaultMposError;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;

/**
 * A simple communication module that uses the jssc library.
 */
public class JsscSerialPortIo implements SerialPortDevice {

    private final SerialPortFactory<SerialPort> portFactory;
    private final ChunkWriterFactory<ChunkWriter> chunkWriterFactory;
    private SerialPort serialPort;
    private ChunkWriter chunkWriter;
    /**
     * Daemon threads, so a discarded instance does not keep the process alive.
     */
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(JsscSerialPortIo::newDaemonThread);
    private ExecutorService writeExecutor = Executors.newSingleThreadExecutor(JsscSerialPortIo::newDaemonThread);
    private ScheduledFuture<?> readFuture;
    /**
     * Copy-on-write, so states can add or remove themselves from other threads while dispatch
     * iterates a stable snapshot.
     */
    private List<SerialDataListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Starts true, so isAvailable reports success before any write. It is guarded by this
     * instance's lock because the writer thread sets it.
     */
    private boolean lastWriteSucceeded = true;
    private TimeoutConfig timeoutConfig;

    public JsscSerialPortIo(TimeoutConfig timeoutConfig) {
        this(timeoutConfig, SerialPort::new, ChunkWriter::new);
    }

    public JsscSerialPortIo(TimeoutConfig timeoutConfig, SerialPortFactory<SerialPort> portFactory,  ChunkWriterFactory<ChunkWriter> chunkWriterFactory) {
        this.timeoutConfig = timeoutConfig;
        this.portFactory = portFactory;
        this.chunkWriterFactory = chunkWriterFactory;
    }

    @Override
    public List<String> listPorts() {
        String[] portNames = SerialPortList.getPortNames();
        Log.i("JsscSerialPortIo", "available ports: " + Arrays.toString(portNames));
        return Arrays.asList(portNames);
    }

    @Override
    public void addListener(SerialDataListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(SerialDataListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void openPort(final String portName) {
        Log.i("JsscSerialPortIo", "connect(" + portName + ")");
        try {
            serialPort = portFactory.provide(portName);
            serialPort.openPort();
            serialPort.setParams(SerialPort.BAUDRATE_115200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            // The chunk writer is bound to this port instance. resetPort keeps using it because
            // the instance does not change.
            this.chunkWriter = chunkWriterFactory.provide(serialPort, 1024);
            startReading();
        } catch (SerialPortException e) {
            throw new MposRuntimeException(new DefaultMposError(e));
        }
    }

    /**
     * Unlike closePortTemporarily, this drops the port and chunk writer. Afterwards isConnected is false
     * and currentPortName returns null.
     */
    @Override
    public void closePort() {
        try {
            if (serialPort != null && serialPort.isOpened()) {
                // Polling is cancelled first so that no new reads start on the closed port.
                stopReading();
                serialPort.closePort();
                serialPort = null;
                this.chunkWriter = null;
            }
        } catch (SerialPortException e) {
            throw new MposRuntimeException(new DefaultMposError(e));
        }
    }

    @Override
    public boolean isConnected() {
        return serialPort != null && serialPort.isOpened();
    }

    @Override
    public void resetPort() {
        try {
            // Needs a port created by openPort. An already open port is left as it is, so repeated
            // calls do nothing.
            if (!serialPort.isOpened()) {
                serialPort.openPort();
                serialPort.setParams(SerialPort.BAUDRATE_115200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
                startReading();
            }
        } catch (SerialPortException e) {
            throw new MposRuntimeException(new DefaultMposError(e));
        }
    }

    public String currentPortName() {
        return serialPort != null ? serialPort.getPortName() : null;
    }

    @Override
    public void closePortTemporarily() {
        try {
            // The instance and the chunk writer are kept, so currentPortName still returns the
            // name and resetPort can reopen the same port.
            if (serialPort.isOpened()) {
                stopReading();
                serialPort.closePort();
            }
        } catch (SerialPortException e) {
            throw new MposRuntimeException(new DefaultMposError(e));
        }
    }

    @Override
    public void writeData(byte[] data) {
        if (!serialPort.isOpened()) {
            throw new MposRuntimeException(
                    new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Serial port is not opened"));
        }
        // Queued on the single writer thread, so the caller does not block and writes go out in
        // call order. Failures show up only through isAvailable.
        writeExecutor.execute(() -> writeChunks(data));
    }

    protected void writeChunks(byte[] data) {
        ChunkWriter writer = chunkWriter;
        if (writer == null) {
            Log.e("JsscSerialPortIo", "chunkWriter is null");
            return;
        }
        writer.setData(data);
        // Rechecked on each pass because closePort can clear the field from another thread; the
        // local copy is what is used. A false result does not stop the loop; only an exception
        // does.
        while (chunkWriter == writer && !writer.isDone()) {
            try {
                // Each chunk's result overwrites the flag, so after the loop the flag reflects the
                // last chunk written.
                boolean lastWriteSucceeded = writer.writeNextChunk();
                synchronized (this) {
                    this.lastWriteSucceeded = lastWriteSucceeded;
                }
                if (!lastWriteSucceeded) {
                    Log.e("JsscSerialPortIo", "Unable to write Chunk");
                }
            } catch (SerialPortException e) {
                Log.e("JsscSerialPortIo", "Error sending data via serial port", e);
                synchronized (this) {
                    this.lastWriteSucceeded = false;
                }
                // An exception abandons the rest of this array and also skips the pause below.
                return;
            }
        }
        try {
            // A 10 ms pause on the writer thread before the next queued write starts.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Log.e("JsscSerialPortIo", "Error sleeping current Thread", e);
        }
    }

    @Override
    public synchronized boolean isAvailable() {
        return lastWriteSucceeded;
    }

    private void startReading() {
        Runnable readTask = () -> {
            try {
                byte[] readData = serialPort.readBytes();
                if (readData != null) {
                    dispatchData(readData);
                }
            } catch (SerialPortException e) {
                dispatchError(new DefaultMposError(e));
            }
        };
        // With DefaultTimeouts the port is polled every 150 ms, starting after a first 150 ms
        // wait. Null read results are skipped.
        readFuture = scheduler.scheduleWithFixedDelay(readTask, timeoutConfig.getReadInterval(), timeoutConfig.getReadInterval(), TimeUnit.MILLISECONDS);
    }

    private void stopReading() {
        // cancel(false) does not interrupt a read that is already running, so one more dispatch
        // can still follow.
        readFuture.cancel(false);
    }

    private void dispatchData(final byte[] data) {
        for (SerialDataListener l : listeners) {
            l.onDataReceived(data);
        }
    }

    private void dispatchError(final MposError error) {
        for (SerialDataListener l : listeners) {
            l.onError(error);
        }
    }

    @Override
    public boolean isReady() {
        // Presence is judged by opening a second SerialPort on the same name. If that open
        // succeeds, the name is no longer held here, which is taken as a past disconnect. An
        // exception of type "Port not found" also means the port is gone. Any other exception type
        // counts as ready.
        String portName = currentPortName();
        if (portName == null) {
            return false;
        }
        try {
            SerialPort testPort = createPort(portName);
            testPort.openPort();
            testPort.closePort();
            // The probe port is closed at once so the check itself does not keep the name held.
            Log.i("JsscSerialPortIo", currentPortName() + " is no longer connected, previous disconnect happened");
            return false;

        } catch (SerialPortException e) {
            Log.i("JsscSerialPortIo", portName + " has status '" + e.getExceptionType() + "'");
            boolean noLongerAvailable =  "Port not found".equals(e.getExceptionType());
            if (noLongerAvailable) {
                Log.i("JsscSerialPortIo", "Port no longer visible on the system");
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Only isReady uses this, for its probe port; it does not go through portFactory.
     */
    public SerialPort createPort(String portName) {
        return new SerialPort(portName);
    }

    private static Thread newDaemonThread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    }

    interface ChunkWriterFactory<T> {
        T provide(SerialPort serialPort, int chunkSize);
    }
    interface SerialPortFactory<T> {
        T provide(String portName);
    }
}
