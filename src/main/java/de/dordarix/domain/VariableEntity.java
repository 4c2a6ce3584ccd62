package de.dordarix.domain;

import de.dordarix.domain.data.DataItem;
import de.dordarix.domain.data.RecordItem;
import de.dordarix.domain.value.ValueConverter;
import de.dordarix.domain.value.ValueSlot;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;

/**
 * A device variable (ISDU index, subindex 0) or one of its record items (subindex 1 and up). The
 * value slot of a variable passes its bytes, errors and staleness on to its record items.
 */
public class VariableEntity implements Iterable<VariableEntity>, DataItem.Mixin, ValueConverter.Mixin {

    public enum Attributes {
        READABLE,
        WRITEABLE,
        READWRITEABLE,
        DYNAMIC,
        MODIFIES_OTHER
    }

    private final String id;
    private final int isduIndex;
    private final VariableEntity root;
    private final Set<Attributes> attributes;
    private final String name;
    private final String description;
    private final ValueConverter converter;
    private final ValueSlot valueSlot;
    private final List<VariableEntity> subitems = new ArrayList<>();

    /**
     * A variable; {@code item} describes its layout (a record item without subitems for a simple
     * variable).
     */
    public VariableEntity(String id, int isduIndex, Set<Attributes> attributes, String name, String description,
            ValueConverter converter, RecordItem item) {
        this(id, isduIndex, null, attributes, name, description, converter, item);
    }

    private VariableEntity(String id, int isduIndex, VariableEntity root, Set<Attributes> attributes, String name,
            String description, ValueConverter converter, DataItem item) {
        this.id = Objects.requireNonNull(id);
        this.isduIndex = isduIndex;
        this.root = root;
        this.attributes = attributes.isEmpty() ? EnumSet.noneOf(Attributes.class) : EnumSet.copyOf(attributes);
        this.name = name;
        this.description = description;
        this.converter = Objects.requireNonNull(converter);
        this.valueSlot = new ValueSlot(item, converter);
    }

    /**
     * Adds the record item at {@code subindex}; the record item layout must have it.
     */
    public VariableEntity addSubitem(int subindex, String name, String description, ValueConverter converter) {
        final DataItem layout = ((RecordItem) valueSlot.getDataItem()).getSubitem(subindex)
            .orElseThrow(() -> new IllegalArgumentException("subindex " + subindex));
        final VariableEntity subitem = new VariableEntity(id + "/" + subindex, isduIndex, this, attributes, name, description,
            converter, new DataItem(subindex, layout.getBitOffset(), layout.getBitLength()));
        subitems.add(subitem);
        valueSlot.addSubslot(subitem.valueSlot);
        return subitem;
    }

    public String getId() {
        return id;
    }

    public int getIsduIndex() {
        return isduIndex;
    }

    public int getSubindex() {
        return valueSlot.getSubindex();
    }

    /**
     * @return this for a variable, the variable for a record item.
     */
    public VariableEntity getVariableRoot() {
        return root == null ? this : root;
    }

    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    public Optional<String> getDescription() {
        return Optional.ofNullable(description);
    }

    public boolean hasAttributes(Attributes... attributes) {
        for (Attributes it : attributes) {
            if (!this.attributes.contains(it)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ValueConverter getValueConverter() {
        return converter;
    }

    /**
     * @return the device-side slot.
     */
    public ValueSlot getValueSlot() {
        return valueSlot;
    }

    /**
     * @return the device-side item: a {@link RecordItem} for a variable.
     */
    public DataItem getDataItem() {
        return valueSlot.getDataItem();
    }

    public byte[] getBytes() {
        return valueSlot.getBytes();
    }

    public ReadOnlyObjectProperty<byte[]> bytesProperty() {
        return valueSlot.bytesProperty();
    }

    public String getValue() {
        return valueSlot.getValue();
    }

    public ReadOnlyStringProperty valueProperty() {
        return valueSlot.valueProperty();
    }

    public ReadOnlyBooleanProperty isIrrelevantProperty() {
        return valueSlot.irrelevantProperty();
    }

    /**
     * @return the ISDU error of the last read, or else the conversion error of its bytes.
     */
    public Optional<Exception> getAnyException() {
        return Optional.<Exception>ofNullable(valueSlot.isduExceptionProperty().get())
            .or(() -> Optional.ofNullable(valueSlot.converterExceptionProperty().get()));
    }

    @Override
    public void clear() {
        valueSlot.clear();
    }

    @Override
    public void irrelevant() {
        valueSlot.irrelevant();
    }

    @Override
    public Iterator<VariableEntity> iterator() {
        return Collections.unmodifiableList(subitems).iterator();
    }

    /**
     * Implemented by what refers to a variable.
     */
    public interface Mixin {

        VariableEntity getVariableRoot();

        int getVariableIsduIndex();

        int getVariableIsduSubindex();
    }
}
