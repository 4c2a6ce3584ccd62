package de.dordarix.gui;

import de.dordarix.gui.util.ReflectiveModuleAdapter;

/**
 * Dagger module adapter of {@link ApplicationModule}, built by reflection.
 */
public final class ApplicationModule$$ModuleAdapter extends ReflectiveModuleAdapter<ApplicationModule> {

    public ApplicationModule$$ModuleAdapter() {
        super(ApplicationModule.class);
    }
}
