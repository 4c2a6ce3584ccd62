/*
 * Runs the protocol over an IoProvider chosen from a repository: connect opens a candidate, makes
 * it the provider, checks it with a predicate and sends the client handshake. The volatile
 * provider field marks the connection, and isProviderOperated stays false while connecting, so
 * exchanges then use a 1000 ms timeout with no retry and never trigger a reconnect. Once it is
 * set, sends use the provider's default timing, and a failed send reopens the port before the
 * error is rethrown. Each command travels as a frame of length, channel with six-bit checksum,
 * command and payload, and the reply is checked with the same checksum.
 */
package de.dordarix.comm.iq;

import de.dordarix.comm.io.IoProvider;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

public class IqProtocolImpl implements IqProtocol {

    private final IoProvider.Repository repository;
    private volatile IoProvider provider = null;
    private volatile boolean isProviderOperated = false;

    public IqProtocolImpl(IoProvider.Repository repository) {
        this.repository = Objects.requireNonNull(repository);
    }

    @Override
    public boolean isConnected() {
        return Objects.nonNull(provider);
    }

    @Override
    public Optional<String> getPortName() {
        return Optional.ofNullable(provider).map(IoProvider::getName);
    }

    @Override
    public synchronized void connect() throws IOException {
        connect(ConnectionPredicate.getDefault());
    }

    @Override
    public synchronized void connect(ConnectionPredicate predicate) throws IOException {
        isProviderOperated = false;
        // An existing connection is kept and only the handshake is repeated.
        if (isConnected()) {
            handshake(Client.IQPDCT);
            isProviderOperated = true;
            return;
        }
        // A concrete instance is the only candidate: any failure with it ends the call instead of
        // falling back to a search.
        if (repository.getConcreteInstance().isPresent()) {
            IoProvider instance = repository.getConcreteInstance().get();
            try {
                instance.open();
                // The provider is set before the predicate runs, because the predicate sends
                // commands through sendRecvCommand, which requires a connection.
                provider = instance;
                if (!predicate.check(this)) {
                    provider = null;
                    instance.close();
                    throw new IOException("i18n|comm.iq.correspond");
                }
                handshake(Client.IQPDCT);
                isProviderOperated = true;
                return;
            } catch (IOException e) {
                provider = null;
                instance.close();
                throw new IOException("i18n|comm.iq.connect", e);
            }
        }
        // Candidates are tried in repository order; one that fails to open, fails the predicate or
        // throws is closed and skipped, and the first accepted one wins.
        for (IoProvider instance : repository.getInstancesForSearchThrough()) {
            try {
                instance.open();
                provider = instance;
                if (!predicate.check(this)) {
                    provider = null;
                    instance.close();
                    continue;
                }
                handshake(Client.IQPDCT);
                isProviderOperated = true;
                return;
            } catch (IOException ignored) {
                provider = null;
                instance.close();
            }
        }
        // Reached when the repository offers no candidate or every candidate was rejected.
        throw new IOException("i18n|comm.iq.notfound");
    }

    @Override
    public synchronized void disconnect() throws IOException {
        if (!isConnected()) return;
        isProviderOperated = false;
        try {
            provider.close();
        } catch (IOException e) {
            throw new IOException("i18n|comm.iq.disconnect", e);
        } finally {
            // Cleared even when closing fails, so the protocol counts as disconnected afterwards.
            provider = null;
        }
    }

    @Override
    public synchronized void reconnect() throws IOException {
        if (!isConnected()) throw new IllegalStateException("i18n|comm.iq.connection");
        isProviderOperated = false;
        try {
            provider.reopen();
            handshake(Client.IQPDCT);
        } catch (IOException e) {
            // On failure the provider is dropped without being closed, so the protocol reports
            // disconnected and the flag stays false.
            provider = null;
            throw new IOException("i18n|comm.iq.connect", e);
        }
        isProviderOperated = true;
    }

    @Override
    public synchronized byte[] sendRecvCommand(Channel ch, byte cmd, byte... bytes) throws IOException {
        Objects.requireNonNull(ch);
        if (!isConnected()) throw new IllegalStateException("i18n|comm.iq.connection");
        assert bytes.length <= 0xfe;
        // Byte 0 counts the bytes after it (checksum byte, command and payload), byte 1 is the
        // channel bits ORed with the checksum, byte 2 the command. Reading OPERATION_MODE gives 03
        // 51 12 01, with checksum 0x11 ORed into channel 0x40.
        byte[] buf = new byte[bytes.length + 3];
        System.arraycopy(new byte[]{(byte) (bytes.length + 2), (byte) (ch.getValue() | get6bitChecksum(ch.getValue(), cmd, bytes)), cmd}, 0, buf, 0, 3);
        System.arraycopy(bytes, 0, buf, 3, bytes.length);
        byte[] rsp;
        try {
            if (isProviderOperated)
                rsp = provider.sendRecv(buf);
            else
                rsp = provider.sendRecv(buf, 1000, 0);
        } catch (IOException e) {
            // Only an operated connection is reopened; if reopening fails, its own connect error
            // is thrown in place of the communication error.
            if (isProviderOperated) reconnect();
            throw new IOException("i18n|comm.iq.communication", e);
        }
        // A reply needs at least its length, channel-checksum and command bytes.
        if (rsp.length < 3) throw new IOException("i18n|comm.iq.communication");
        byte[] res = Arrays.copyOfRange(rsp, 3, rsp.length);
        // An error reply has channel bits 00 and a checksum over the original command; its first
        // two data bytes form a big-endian error code, so 80 11 gives 0x8011.
        if ((rsp[1] & 0xc0) == Channel.ERROR.getValue() && (rsp[1] & 0x3f) == get6bitChecksum((byte) (rsp[1] & 0xc0), cmd, res))
            throw new IOException(String.format("i18n|comm.iq.internal|0x%04X", ((rsp[3] << 8) & 0xff00) + Byte.toUnsignedInt(rsp[4])));
        // A normal reply's checksum is taken over the command with bit 7 set, so 0x12 becomes
        // 0x92, and over the reply's own channel bits.
        if ((rsp[1] & 0x3f) != get6bitChecksum((byte) (rsp[1] & 0xc0), (byte) (cmd | 0x80), res))
            throw new IOException("i18n|comm.iq.communication");
        return res;
    }

    /**
     * Folds the XOR of the constant 0x52, the channel bits, the command and each payload byte into
     * a value whose top two bits are always zero. Example: channel 0x40, command 0x12, payload 01
     * gives seed 0x01, spread 0x15, folded 0x01 and checksum 0x11.
     */
    private byte get6bitChecksum(byte ch, byte cmd, byte[] bytes) {
        byte seed = (byte) (0x52 ^ (ch & 0xc0) ^ cmd);
        for (byte aByte : bytes)
            seed ^= aByte;
        byte spread = (byte) (seed ^ (seed << 4));
        spread ^= spread >>> 2;
        byte folded = (byte) (seed ^ (seed >>> 1));
        return (byte) ((spread & 0x30) | ((folded & 0x40) >>> 3) | ((folded & 0x10) >>> 2) | ((folded & 0x04) >>> 1) | (folded & 0x01));
    }
}
