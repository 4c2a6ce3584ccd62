/*
 * Opens a named serial port through jssc at 115200 baud, 8 data bits, 1 stop bit, no parity and no
 * flow control, and exchanges length-prefixed frames over it. Repository turns the port numbers
 * from its supplier into Comport instances for the port names that jssc lists. The volatile port
 * field is the shared state: null means closed, and the synchronized open, close and reopen set or
 * clear it. sendRecv needs the port set and throws IllegalStateException otherwise.
 */
package de.dordarix.comm.io.comport;

import de.dordarix.comm.io.IoProvider;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;
import jssc.SerialPortTimeoutException;

public class Comport implements IoProvider {

    public static class Repository implements IoProvider.Repository {

        /**
         * Queried anew on each call of getInstancesForSearchThrough, so the result follows ports
         * that appear or vanish between searches.
         */
        private final Supplier<List<Integer>> supplier;

        public Repository(Supplier<List<Integer>> supplier) {
            this.supplier = Objects.requireNonNull(supplier);
        }

        @Override
        public Optional<Comport> getConcreteInstance() {
            // No fixed port is configured here, so IqProtocolImpl.connect always goes on to its
            // search loop.
            return Optional.empty();
        }

        @Override
        public Iterable<Comport> getInstancesForSearchThrough() {
            List<String> names = Arrays.asList(SerialPortList.getPortNames());
            // Each number is matched against the end of every listed port name, so one number can
            // yield several ports: with COM3 and COM13 listed, 3 yields both. Order follows the
            // supplier's list first, then the order of getPortNames.
            return supplier.get()
                    .stream()
                    .map(i -> Integer.toString(i))
                    .flatMap(s -> names.stream().filter(it -> it.endsWith(s)))
                    .map(portName -> new Comport(portName))
                    .collect(Collectors.toList());
        }
    }

    /**
     * Repeats after a read timeout, so a default exchange is sent at most three times.
     */
    private static final int DEFAULT_RETRY_NUMBER = 2;
    /**
     * Milliseconds that jssc waits for each of the two reads of a reply.
     */
    private static final int DEFAULT_READ_TIMEOUT = 3000;

    private final String name;
    private volatile SerialPort port = null;

    private Comport(String name) {
        if (name.isEmpty())
            throw new IllegalArgumentException("i18n|comm.comport.empty");
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOpen() {
        return Objects.nonNull(port);
    }

    @Override
    public synchronized void open() throws IOException {
        // A port that is already open keeps its handle and settings.
        if (isOpen()) return;
        SerialPort serialPort = new SerialPort(name);
        try {
            serialPort.openPort();
            serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
            serialPort.setParams(SerialPort.BAUDRATE_115200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
        } catch (SerialPortException e) {
            // Closes the port again so a failed setup does not leave it held; a failure while
            // closing is kept as suppressed on the original error.
            try {
                serialPort.closePort();
            } catch (SerialPortException suppress) {
                e.addSuppressed(suppress);
            }
            throw new IOException(String.format("i18n|comm.comport.connect|%s", name), e);
        }
        // Assigned only after the full setup, so isOpen never reports a half-configured port.
        port = serialPort;
    }

    @Override
    public synchronized void close() throws IOException {
        if (!isOpen()) return;
        try {
            port.closePort();
        } catch (SerialPortException e) {
            throw new IOException(String.format("i18n|comm.comport.disconnect|%s", name), e);
        } finally {
            // Cleared even when closing fails, so the instance counts as closed and a later open
            // starts anew.
            port = null;
        }
    }

    @Override
    public synchronized void reopen() throws IOException {
        if (!isOpen())
            throw new IllegalStateException(String.format("i18n|comm.comport.open|%s", name));
        close();
        open();
    }

    @Override
    public synchronized byte[] sendRecv(byte[] bytes) throws IOException {
        return sendRecvRecur(bytes, DEFAULT_READ_TIMEOUT, DEFAULT_RETRY_NUMBER);
    }

    @Override
    public synchronized byte[] sendRecv(byte[] bytes, int timeout, int retry) throws IOException {
        return sendRecvRecur(bytes, timeout, retry);
    }

    private synchronized byte[] sendRecvRecur(byte[] bytes, int timeout, int retry) throws IOException {
        if (!isOpen())
            throw new IllegalStateException(String.format("i18n|comm.comport.open|%s", name));
        try {
            // Stale bytes from an earlier exchange are dropped so they cannot be read as this
            // reply.
            port.purgePort(SerialPort.PURGE_TXCLEAR | SerialPort.PURGE_RXCLEAR);
            port.writeBytes(Objects.requireNonNull(bytes));
        } catch (SerialPortException e) {
            throw new IOException(String.format("i18n|comm.comport.send|%s", name), e);
        }
        try {
            // The first reply byte gives how many bytes follow; each of the two reads has its own
            // timeout, so a full reply can take up to twice the timeout.
            int len = Byte.toUnsignedInt(port.readBytes(1, timeout)[0]);
            // The returned frame keeps the length byte at index 0: a reply 02 AA BB gives a 3-byte
            // array.
            byte[] buf = new byte[len + 1];
            buf[0] = (byte) len;
            System.arraycopy(port.readBytes(len, timeout), 0, buf, 1, len);
            return buf;
        } catch (SerialPortException e) {
            throw new IOException(String.format("i18n|comm.comport.receive|%s", name), e);
        } catch (SerialPortTimeoutException e) {
            // On a timeout the whole exchange, including purge and write, is repeated with one
            // retry fewer; with retry 2 that makes up to three sends.
            if (retry != 0) return sendRecvRecur(bytes, timeout, retry - 1);
            throw new IOException(String.format("i18n|comm.comport.timeout|%s|%d", name, timeout));
        }
    }

    @Override
    public int hashCode() {
        // Identity is the class plus the port name, matching equals, so two instances for the same
        // name count as equal.
        return Objects.hash(getClass(), name);
    }

    @Override
    public boolean equals(Object obj) {
        if (Objects.isNull(obj)) return false;
        if (!Objects.equals(getClass(), obj.getClass())) return false;
        Comport other = (Comport) obj;
        return Objects.equals(name, other.name);
    }

    @Override
    public String toString() {
        return String.format("%s!%h@%h{portName=%s}", getClass().getSimpleName(), System.identityHashCode(this), hashCode(), name);
    }
}
