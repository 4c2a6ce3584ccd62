package de.dordarix.gui.mixin;

import de.dordarix.iolink.comm.IsduException;

import java.util.Optional;

import javafx.util.Pair;

/**
 * Looks up the name and the optional description of an ISDU error.
 */
public interface IsduLookupMixin {

    Pair<String, Optional<String>> lookupIsduException(IsduException e);
}
