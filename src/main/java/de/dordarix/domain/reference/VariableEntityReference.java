package de.dordarix.domain.reference;

import de.dordarix.domain.VariableEntity;
import de.dordarix.domain.data.DataItem;
import de.dordarix.domain.datatype.NumericDatatype;
import de.dordarix.domain.value.ValueSlot;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * A menu's reference to a variable or record item. Its remote slot is the variable's device-side
 * slot; a writable reference also has a local slot for the value to write.
 */
public class VariableEntityReference implements VariableEntity.Mixin, DataItem.Mixin {

    private final VariableEntity variable;
    private final boolean isReadOnly;
    private final ValueSlot localSlot;

    /**
     * @param isReadOnly true when the menu restricts the access to reading.
     */
    public VariableEntityReference(VariableEntity variable, boolean isReadOnly) {
        this.variable = Objects.requireNonNull(variable);
        this.isReadOnly = isReadOnly;
        this.localSlot = isWritable()
            ? new ValueSlot(new DataItem(variable.getSubindex(), variable.getDataItem().getBitOffset(),
                variable.getDataItem().getBitLength()), variable.getValueConverter())
            : null;
    }

    @Override
    public VariableEntity getVariableRoot() {
        return variable.getVariableRoot();
    }

    @Override
    public int getVariableIsduIndex() {
        return variable.getIsduIndex();
    }

    @Override
    public int getVariableIsduSubindex() {
        return variable.getSubindex();
    }

    public Optional<String> getDescription() {
        return variable.getDescription();
    }

    /**
     * @return the single value names of the datatype in IODD order, or an empty list.
     */
    public List<String> getSingleValueTexts() {
        return variable.getNumericDatatype().map(NumericDatatype::getSingleValueTexts).orElse(List.of());
    }

    public boolean isReadable() {
        return variable.hasAttributes(VariableEntity.Attributes.READABLE);
    }

    public boolean isWritable() {
        return !isReadOnly && variable.hasAttributes(VariableEntity.Attributes.WRITEABLE);
    }

    public ValueSlot getRemoteSlot() {
        return variable.getValueSlot();
    }

    public Optional<ValueSlot> getLocalSlot() {
        return Optional.ofNullable(localSlot);
    }

    public boolean isLocalSlotExist() {
        return localSlot != null;
    }

    public boolean isLocalSlotEmpty() {
        return localSlot != null && localSlot.getBytes().length == 0;
    }

    public boolean isLocalSlotNotEmpty() {
        return localSlot != null && localSlot.getBytes().length > 0;
    }

    public boolean isLocalSlotConverterException() {
        return localSlot != null && localSlot.converterExceptionProperty().get() != null;
    }

    /**
     * Empties the local slot.
     */
    @Override
    public void clear() {
        getLocalSlot().ifPresent(ValueSlot::clear);
    }

    /**
     * Marks the remote value stale.
     */
    @Override
    public void irrelevant() {
        getRemoteSlot().irrelevant();
    }

    public <T> T accept(Visitor<T> visitor) {
        return visitor.visit(this);
    }

    /**
     * @return a predicate that applies {@code predicate} to plain references and rejects buttons.
     */
    public static Predicate<VariableEntityReference> when(Predicate<? super VariableEntityReference> predicate) {
        final Visitor<Boolean> visitor = Visitor.from(predicate::test, false);
        return ref -> ref.accept(visitor);
    }

    public interface Visitor<T> {

        T visit(VariableEntityReference reference);

        T visit(ButtonVariableEntityReference reference);

        /**
         * @return a visitor giving {@code fn(reference)} for plain references and {@code defaultValue}
         *         for buttons.
         */
        static <T> Visitor<T> from(Function<? super VariableEntityReference, ? extends T> fn, T defaultValue) {
            Objects.requireNonNull(fn);
            return new Visitor<T>() {
                @Override
                public T visit(VariableEntityReference reference) {
                    return fn.apply(reference);
                }

                @Override
                public T visit(ButtonVariableEntityReference reference) {
                    return defaultValue;
                }
            };
        }
    }
}
