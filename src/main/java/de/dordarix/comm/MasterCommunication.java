package de.dordarix.comm;

import de.dordarix.comm.iq.IqProtocol;
import de.dordarix.iolink.Event;
import de.dordarix.iolink.Mode;
import de.dordarix.iolink.State;
import de.dordarix.iolink.comm.IsduCommand;
import de.dordarix.iolink.comm.IsduException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

/**
 * The IQ master's IO-Link port and the device on it. Besides the parameter commands of
 * {@link IqProtocol} (write 0x11, read 0x12) it sends these commands on {@link IqProtocol.Channel#IOLINK}
 * (payload bytes; reply payload without the frame header):
 * <pre>
 * 0x20 port mode     [mode code, see Mode#getCode]        -> []
 * 0x21 status        []                                   -> [state, event, n, PD in (n bytes), PD out (rest)]
 *                    state: 0 INACTIVE, 1 CHECK_FAULT, 2 PREOPERATE, 3 OPERATE; event: 1 while one is unread
 * 0x22 event read    []                                   -> [] when none, else [EventQualifier, code hi, code lo];
 *                    the event is removed from the master's queue
 * 0x23 ISDU read     [index hi, index lo, subindex]       -> [0, data...] or [1, ErrorType hi, ErrorType lo]
 * 0x24 ISDU write    [index hi, index lo, subindex, data] -> [0] or [1, ErrorType hi, ErrorType lo]
 * 0x25 PD out        [PD out bytes]                       -> []
 * </pre>
 * A device's ISDU error comes out as {@link IsduException}; a failed link, an error frame of the master
 * or a malformed reply as {@link IOException}. Every method is one exchange and synchronized on this
 * object; a caller that needs several exchanges as one operation wraps them in {@code synchronized (master)}.
 */
public class MasterCommunication implements IqProtocol.Mixin {

    static final byte CMD_PORT_MODE = 0x20;
    static final byte CMD_STATUS = 0x21;
    static final byte CMD_EVENT = 0x22;
    static final byte CMD_ISDU_READ = 0x23;
    static final byte CMD_ISDU_WRITE = 0x24;
    static final byte CMD_PD_OUT = 0x25;

    /**
     * A snapshot of the port.
     */
    public interface Status {

        State getState();

        byte[] getPdOut();

        byte[] getPdIn();

        /**
         * @return true while the master holds an unread event.
         */
        boolean isEvent();
    }

    private final IqProtocol protocol;

    public MasterCommunication(IqProtocol protocol) {
        this.protocol = Objects.requireNonNull(protocol);
    }

    @Override
    public IqProtocol getIqProtocol() {
        return protocol;
    }

    public synchronized void setOperationMode(Mode mode) throws IOException {
        sendRecvIqCommand(IqProtocol.Channel.IOLINK, CMD_PORT_MODE, mode.getCode());
    }

    public synchronized Status getStatus() throws IOException {
        byte[] rsp = sendRecvIqCommand(IqProtocol.Channel.IOLINK, CMD_STATUS);
        if (rsp.length < 3 || rsp[0] < 0 || rsp[0] >= State.values().length || rsp.length < 3 + Byte.toUnsignedInt(rsp[2]))
            throw new IOException("i18n|comm.master.reply");
        State state = State.values()[rsp[0]];
        boolean event = rsp[1] != 0;
        byte[] pdIn = Arrays.copyOfRange(rsp, 3, 3 + Byte.toUnsignedInt(rsp[2]));
        byte[] pdOut = Arrays.copyOfRange(rsp, 3 + Byte.toUnsignedInt(rsp[2]), rsp.length);
        return new Status() {
            @Override
            public State getState() {
                return state;
            }

            @Override
            public byte[] getPdOut() {
                return pdOut.clone();
            }

            @Override
            public byte[] getPdIn() {
                return pdIn.clone();
            }

            @Override
            public boolean isEvent() {
                return event;
            }
        };
    }

    /**
     * @return the next unread event, or {@link Event#EMPTY} when there is none.
     */
    public synchronized Event readEvent() throws IOException {
        byte[] rsp = sendRecvIqCommand(IqProtocol.Channel.IOLINK, CMD_EVENT);
        if (rsp.length == 0)
            return Event.EMPTY;
        if (rsp.length != 3)
            throw new IOException("i18n|comm.master.reply");
        return new Event(rsp[0], (Byte.toUnsignedInt(rsp[1]) << 8) | Byte.toUnsignedInt(rsp[2]));
    }

    /**
     * Reads subindex 0 of the index.
     */
    public synchronized byte[] isduRead(int index) throws IOException, IsduException {
        byte[] rsp = sendRecvIqCommand(IqProtocol.Channel.IOLINK, CMD_ISDU_READ, (byte) (index >> 8), (byte) index, (byte) 0);
        return checkIsdu(rsp);
    }

    /**
     * Writes subindex 0 of the index.
     */
    public synchronized void isduWrite(int index, byte[] bytes) throws IOException, IsduException {
        byte[] buf = new byte[bytes.length + 3];
        buf[0] = (byte) (index >> 8);
        buf[1] = (byte) index;
        System.arraycopy(bytes, 0, buf, 3, bytes.length);
        checkIsdu(sendRecvIqCommand(IqProtocol.Channel.IOLINK, CMD_ISDU_WRITE, buf));
    }

    /**
     * Writes the command to the SystemCommand index {@link IsduCommand#INDEX}.
     */
    public synchronized void isduCommand(IsduCommand command) throws IOException, IsduException {
        isduWrite(IsduCommand.INDEX, new byte[]{command.getCode()});
    }

    public synchronized void setPdOut(byte[] bytes) throws IOException {
        sendRecvIqCommand(IqProtocol.Channel.IOLINK, CMD_PD_OUT, bytes);
    }

    private static byte[] checkIsdu(byte[] rsp) throws IOException, IsduException {
        if (rsp.length >= 1 && rsp[0] == 0)
            return Arrays.copyOfRange(rsp, 1, rsp.length);
        if (rsp.length == 3 && rsp[0] == 1)
            throw new IsduException((Byte.toUnsignedInt(rsp[1]) << 8) | Byte.toUnsignedInt(rsp[2]));
        throw new IOException("i18n|comm.master.reply");
    }
}
