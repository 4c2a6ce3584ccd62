package de.dordarix.domain.reference;

import de.dordarix.domain.VariableEntity;
import java.util.Objects;
import java.util.Optional;

/**
 * A button of a menu: writing its fixed value to the variable (e.g. a SystemCommand). Its local
 * slot holds that value.
 */
public class ButtonVariableEntityReference extends VariableEntityReference {

    private final byte[] buttonBytes;
    private final String description;

    public ButtonVariableEntityReference(VariableEntity variable, byte[] buttonBytes, String description) {
        super(variable, false);
        this.buttonBytes = Objects.requireNonNull(buttonBytes).clone();
        this.description = description;
        getLocalSlot().ifPresent(slot -> slot.setBytes(buttonBytes));
    }

    /**
     * @return the bytes the button writes.
     */
    public byte[] getButtonBytes() {
        return buttonBytes.clone();
    }

    @Override
    public Optional<String> getDescription() {
        return Optional.ofNullable(description).or(super::getDescription);
    }

    @Override
    public <T> T accept(Visitor<T> visitor) {
        return visitor.visit(this);
    }
}
