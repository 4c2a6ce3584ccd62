/*
 * Points a menu entry at one value slot of process data, chosen by subindex at construction. The
 * remote slot is the root's own slot. For OUT process data a separate local slot is also built,
 * copying the remote item's bit offset and bit length, so a value can be edited before sending.
 * The isLocalSlot checks give false when there is no local slot.
 */
package de.dordarix.domain.reference;

import de.dordarix.domain.ProcessDataEntity;
import de.dordarix.domain.data.DataItem;
import de.dordarix.domain.value.ValueConverter;
import de.dordarix.domain.value.ValueSlot;
import java.util.Objects;
import java.util.Optional;

/**
 * A menu's reference to process data or one of its record items. Process data out references
 * also have a local slot for the value to send.
 */
public class ProcessDataEntityReference implements ProcessDataEntity.Mixin {

    private final ProcessDataEntity root;
    private final ValueSlot remoteSlot;
    private final ValueSlot localSlot;
    private final String description;

    public ProcessDataEntityReference(ProcessDataEntity root, int subindex, String description, ValueConverter converter) {
        this.root = Objects.requireNonNull(root);
        // An unknown subindex fails here with IllegalArgumentException, so every constructed
        // instance has a remote slot.
        this.remoteSlot = root.getValueSlot(subindex).orElseThrow(() -> new IllegalArgumentException("subindex " + subindex));
        this.description = description;
        final DataItem item = remoteSlot.getDataItem();
        // Only OUT process data gets a local slot, and otherwise the field stays null and
        // getLocalSlot returns empty.
        this.localSlot = root.getType() == ProcessDataEntity.Type.OUT
            ? new ValueSlot(new DataItem(subindex, item.getBitOffset(), item.getBitLength()), converter)
            : null;
    }

    @Override
    public ProcessDataEntity getProcessDataRoot() {
        return root;
    }

    public int getSubindex() {
        // The subindex is read from the remote slot rather than kept separately.
        return remoteSlot.getSubindex();
    }

    public Optional<String> getProcessDataDescription() {
        return Optional.ofNullable(description);
    }

    public ValueSlot getRemoteSlot() {
        return remoteSlot;
    }

    public Optional<ValueSlot> getLocalSlot() {
        return Optional.ofNullable(localSlot);
    }

    public boolean isLocalSlotExist() {
        return localSlot != null;
    }

    public boolean isLocalSlotNotEmpty() {
        // An empty local slot counts as not filled, just as a missing one does.
        return localSlot != null && localSlot.getBytes().length > 0;
    }

    public boolean isLocalSlotConverterException() {
        return localSlot != null && localSlot.converterExceptionProperty().get() != null;
    }
}
