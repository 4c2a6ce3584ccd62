/*
 * Describes one device variant: a required product id with an optional name, description, image
 * paths and connection, nullable fields coming back as Optional. The nested Connection models the
 * connector by a type, an optional description and symbol, and an ordered list of wires. Each Wire
 * carries a number, a colour and an electrical function, and its Color enum supplies both a
 * message key and a web colour for display.
 */
package de.dordarix.domain;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * A variant of a device (IODD DeviceVariant), identified by its product id.
 */
public class VariantEntity {

    /**
     * The id is what DeviceEntity.Mixin.getDeviceVariantEntity matches a product id against; it
     * must be non-null.
     */
    private final String id;
    private final String name;
    private final String description;
    private final Path symbolPath;
    private final Path logoPath;
    private final Connection connection;

    /**
     * @param symbolPath the variant image, relative to the IODD's folder, or null.
     * @param logoPath   the variant icon, relative to the IODD's folder, or null.
     * @param connection the connection, or null.
     */
    public VariantEntity(String id, String name, String description, Path symbolPath, Path logoPath, Connection connection) {
        this.id = Objects.requireNonNull(id);
        this.name = name;
        this.description = description;
        this.symbolPath = symbolPath;
        this.logoPath = logoPath;
        this.connection = connection;
    }

    public String getId() {
        return id;
    }

    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    public Optional<String> getDescription() {
        return Optional.ofNullable(description);
    }

    public Optional<Path> getSymbolPath() {
        return Optional.ofNullable(symbolPath);
    }

    public Optional<Path> getLogoPath() {
        return Optional.ofNullable(logoPath);
    }

    public Optional<Connection> getConnection() {
        return Optional.ofNullable(connection);
    }

    /**
     * One wire (or pin) of a connection.
     */
    public static class Wire {

        /**
         * IODD wire colours: an i18n message and a web colour.
         */
        public enum Color {
            /**
             * Each constant holds a colour in "#RRGGBB" form, returned by getValue.
             */
            BK("#000000"), BN("#8B4513"), RD("#FF0000"), OG("#FFA500"), YE("#FFFF00"), GN("#008000"),
            BU("#0000FF"), VT("#8B00FF"), GY("#808080"), WH("#FFFFFF"), PK("#FFC0CB"), GNYE("#9ACD32");

            private final String value;

            Color(String value) {
                this.value = value;
            }

            public String getMessage() {
                // The key is built from the lowercased constant name, so GNYE gives
                // "i18n|iodd.wire.color.gnye".
                return "i18n|iodd.wire.color." + name().toLowerCase();
            }

            public String getValue() {
                return value;
            }
        }

        public enum Function {
            NC,
            L_PLUS,
            L_MINUS,
            P24,
            N24,
            OTHER,
            C_Q
        }

        private final int number;
        private final Color color;
        private final Function function;
        private final String description;

        /**
         * The number is taken as is, without checks; colour and function are required and the
         * description may be null.
         */
        public Wire(int number, Color color, Function function, String description) {
            this.number = number;
            this.color = Objects.requireNonNull(color);
            this.function = Objects.requireNonNull(function);
            this.description = description;
        }

        public int getNumber() {
            return number;
        }

        public Color getColor() {
            return color;
        }

        public Function getFunction() {
            return function;
        }

        public Optional<String> getDescription() {
            return Optional.ofNullable(description);
        }
    }

    /**
     * The connection of a variant: its type and wires.
     */
    public static class Connection implements Iterable<Wire> {

        public enum Type {
            CABLE,
            M5,
            M8,
            M12,
            OTHER
        }

        private final Type type;
        private final String description;
        private final Path symbolPath;
        private final List<Wire> wires;

        public Connection(Type type, String description, Path symbolPath, List<Wire> wires) {
            this.type = Objects.requireNonNull(type);
            this.description = description;
            this.symbolPath = symbolPath;
            // Copies the list, so later changes to the caller's list leave the connection's wires
            // unchanged; a null list throws NullPointerException.
            this.wires = new ArrayList<>(wires);
        }

        public Type getType() {
            return type;
        }

        public Optional<String> getDescription() {
            return Optional.ofNullable(description);
        }

        public Optional<Path> getSymbolPath() {
            return Optional.ofNullable(symbolPath);
        }

        @Override
        public Iterator<Wire> iterator() {
            // Yields the wires in the order the constructor received them.
            return wires.iterator();
        }
    }
}
