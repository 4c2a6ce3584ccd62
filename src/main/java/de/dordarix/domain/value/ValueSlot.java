package de.dordarix.domain.value;

import de.dordarix.domain.converter.ConverterException;
import de.dordarix.domain.data.DataItem;
import de.dordarix.domain.data.RecordItem;
import de.dordarix.iolink.comm.IsduException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;

/**
 * Holds one value: its bytes, its text, the last conversion or ISDU error, and whether it is
 * stale (irrelevant). A slot of a whole record passes every change on to the slots of its
 * subitems.
 */
public class ValueSlot implements DataItem.Mixin {

    private final DataItem item;
    private final ValueConverter converter;
    private final List<ValueSlot> subslots = new ArrayList<>();
    private final ReadOnlyObjectWrapper<byte[]> bytes = new ReadOnlyObjectWrapper<>(new byte[0]);
    private final ReadOnlyStringWrapper value = new ReadOnlyStringWrapper("");
    private final ReadOnlyObjectWrapper<ConverterException> converterException = new ReadOnlyObjectWrapper<>();
    private final ReadOnlyObjectWrapper<IsduException> isduException = new ReadOnlyObjectWrapper<>();
    private final ReadOnlyBooleanWrapper irrelevant = new ReadOnlyBooleanWrapper(true);

    /**
     * @param item      the item this slot keeps up to date (a record item for a whole record).
     * @param converter converts the bytes to the text and back.
     */
    public ValueSlot(DataItem item, ValueConverter converter) {
        this.item = Objects.requireNonNull(item);
        this.converter = Objects.requireNonNull(converter);
    }

    /**
     * Adds the slot of a subitem; it gets the subitem's bytes whenever this slot changes.
     */
    public void addSubslot(ValueSlot slot) {
        subslots.add(Objects.requireNonNull(slot));
    }

    public DataItem getDataItem() {
        return item;
    }

    public int getSubindex() {
        return item.getSubindex();
    }

    public byte[] getBytes() {
        return bytes.get().clone();
    }

    public ReadOnlyObjectProperty<byte[]> bytesProperty() {
        return bytes.getReadOnlyProperty();
    }

    public String getValue() {
        return value.get();
    }

    public ReadOnlyStringProperty valueProperty() {
        return value.getReadOnlyProperty();
    }

    public ReadOnlyObjectProperty<ConverterException> converterExceptionProperty() {
        return converterException.getReadOnlyProperty();
    }

    public ReadOnlyObjectProperty<IsduException> isduExceptionProperty() {
        return isduException.getReadOnlyProperty();
    }

    public boolean isIrrelevant() {
        return irrelevant.get();
    }

    public ReadOnlyBooleanProperty irrelevantProperty() {
        return irrelevant.getReadOnlyProperty();
    }

    /**
     * Takes new bytes: the text is converted from them, errors are cleared and the value becomes
     * relevant.
     */
    public void setBytes(byte[] bytes) {
        update(bytes, false);
    }

    /**
     * Like {@link #setBytes(byte[])}, but the value stays irrelevant.
     */
    public void setIrrelevantBytes(byte[] bytes) {
        update(bytes, true);
    }

    /**
     * Takes a text: an empty text empties the slot, a text that cannot be converted keeps the
     * text, empties the bytes and sets the converter exception.
     */
    public void setValue(String text) {
        if (Objects.requireNonNull(text).isEmpty()) {
            clear();
            return;
        }
        try {
            setBytes(converter.reconvert(text));
        } catch (ConverterException e) {
            item.setBytes(new byte[0]);
            bytes.set(new byte[0]);
            value.set(text);
            converterException.set(e);
        }
    }

    public void setIsduException(IsduException e) {
        isduException.set(Objects.requireNonNull(e));
        irrelevant.set(false);
        subslots.forEach(it -> it.setIsduException(e));
    }

    public void clearIsduException() {
        isduException.set(null);
    }

    @Override
    public void clear() {
        item.setBytes(new byte[0]);
        bytes.set(new byte[0]);
        value.set("");
        converterException.set(null);
        isduException.set(null);
        subslots.forEach(ValueSlot::clear);
    }

    @Override
    public void irrelevant() {
        irrelevant.set(true);
        subslots.forEach(ValueSlot::irrelevant);
    }

    private void update(byte[] newBytes, boolean isIrrelevant) {
        item.setBytes(newBytes);
        for (ValueSlot slot : subslots) {
            final byte[] sub = item instanceof RecordItem
                ? ((RecordItem) item).getSubitem(slot.getSubindex()).map(DataItem::getBytes).orElse(new byte[0])
                : new byte[0];
            slot.update(sub, isIrrelevant);
        }
        isduException.set(null);
        ConverterException error = null;
        String text = "";
        try {
            text = newBytes.length == 0 ? "" : converter.convert(newBytes);
        } catch (ConverterException e) {
            error = e;
        }
        converterException.set(error);
        value.set(text);
        bytes.set(newBytes.clone());
        irrelevant.set(isIrrelevant);
    }
}
