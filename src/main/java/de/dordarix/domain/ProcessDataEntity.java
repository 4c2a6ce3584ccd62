package de.dordarix.domain;

import de.dordarix.domain.data.DataItem;
import de.dordarix.domain.data.RecordItem;
import de.dordarix.domain.value.ValueConverter;
import de.dordarix.domain.value.ValueSlot;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * The process data of one direction (IODD ProcessDataIn or ProcessDataOut). Its value slot takes
 * the whole process data image and passes it on to the slots of its record items.
 */
public class ProcessDataEntity implements DataItem.Mixin {

    public enum Type {
        IN,
        OUT
    }

    private final String id;
    private final Type type;
    private final String name;
    private final ValueSlot valueSlot;
    private final Map<Integer, ValueSlot> subslots = new HashMap<>();

    public ProcessDataEntity(String id, Type type, String name, ValueConverter converter, RecordItem item) {
        this.id = Objects.requireNonNull(id);
        this.type = Objects.requireNonNull(type);
        this.name = name;
        this.valueSlot = new ValueSlot(item, converter);
        subslots.put(0, valueSlot);
    }

    /**
     * Adds the record item at {@code subindex}; the record item layout must have it.
     *
     * @return the device-side slot of the record item.
     */
    public ValueSlot addSubitem(int subindex, ValueConverter converter) {
        final DataItem layout = getDataItem().getSubitem(subindex)
            .orElseThrow(() -> new IllegalArgumentException("subindex " + subindex));
        final ValueSlot slot = new ValueSlot(new DataItem(subindex, layout.getBitOffset(), layout.getBitLength()), converter);
        valueSlot.addSubslot(slot);
        subslots.put(subindex, slot);
        return slot;
    }

    public String getId() {
        return id;
    }

    public Type getType() {
        return type;
    }

    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    public ValueSlot getValueSlot() {
        return valueSlot;
    }

    /**
     * @return the slot of subindex 0 (the whole process data) or of a record item.
     */
    public Optional<ValueSlot> getValueSlot(int subindex) {
        return Optional.ofNullable(subslots.get(subindex));
    }

    public RecordItem getDataItem() {
        return (RecordItem) valueSlot.getDataItem();
    }

    @Override
    public void clear() {
        valueSlot.clear();
    }

    @Override
    public void irrelevant() {
        valueSlot.irrelevant();
    }

    /**
     * Implemented by what refers to process data.
     */
    public interface Mixin {

        ProcessDataEntity getProcessDataRoot();
    }
}
