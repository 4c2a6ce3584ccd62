package de.dordarix.domain.util;

import java.io.PrintStream;

/**
 * Helpers that run code which may throw checked exceptions.
 */
public final class Exceptions {

    @FunctionalInterface
    public interface ThrowingRunnable {
        void run() throws Exception;
    }

    @FunctionalInterface
    public interface ThrowingSupplier<T> {
        T get() throws Exception;
    }

    private Exceptions() {
    }

    /**
     * @return true when the runnable threw; the exception is swallowed.
     */
    public static boolean ignore(ThrowingRunnable runnable) {
        try {
            runnable.run();
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * @return the supplier's value, or the default when it threw.
     */
    public static <T> T ignore(ThrowingSupplier<? extends T> supplier, T defaultValue) {
        try {
            return supplier.get();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * @return the supplier's value; a checked exception is rethrown unchecked.
     */
    public static <T> T uncheck(ThrowingSupplier<? extends T> supplier) {
        try {
            return supplier.get();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void flushToStream(PrintStream out, Throwable t) {
        t.printStackTrace(out);
        out.flush();
    }
}
