package de.dordarix.comm.io;

import java.io.IOException;
import java.util.Optional;

/**
 * A byte link to an IO-Link master, such as a serial port.
 */
public interface IoProvider {

    interface Repository {

        /**
         * @return the provider to use without searching, if one is known.
         */
        Optional<? extends IoProvider> getConcreteInstance();

        /**
         * @return the providers to probe one after another.
         */
        Iterable<? extends IoProvider> getInstancesForSearchThrough();
    }

    String getName();

    boolean isOpen();

    void open() throws IOException;

    /**
     * Does nothing when the provider is not open.
     */
    void close() throws IOException;

    void reopen() throws IOException;

    /**
     * @return the reply frame, its length byte at index 0.
     */
    byte[] sendRecv(byte[] bytes) throws IOException;

    /**
     * @param timeout in milliseconds.
     * @param retry   further tries after a failed one; 0 means none.
     */
    byte[] sendRecv(byte[] bytes, int timeout, int retry) throws IOException;
}
