package de.dordarix.gui;

import de.dordarix.gui.util.ReflectiveModuleAdapter;

/**
 * Dagger module adapter of {@link CommunicationModule}, built by reflection.
 */
public final class CommunicationModule$$ModuleAdapter extends ReflectiveModuleAdapter<CommunicationModule> {

    public CommunicationModule$$ModuleAdapter() {
        super(CommunicationModule.class);
    }
}
