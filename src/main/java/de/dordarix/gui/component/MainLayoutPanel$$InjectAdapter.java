/*
 * Supplies MainLayoutPanel instances to the dependency graph. attach asks the Linker for one
 * binding per injected field, keyed by the field's type and, for named values, its @Named
 * qualifier. getDependencies reports those bindings so the graph can link and check them. get
 * builds a panel with the no-argument constructor and fills it through injectMembers, which copies
 * each binding's value into the matching package-private field and then hands the panel to the
 * AlertBasedComponent members binding. attach must have run before get or injectMembers, because
 * every binding field is null until then.
 */
package de.dordarix.gui.component;

import dagger.internal.Binding;
import dagger.internal.Linker;

import de.dordarix.gui.agent.CommunicationAgent;
import de.dordarix.gui.service.CheckForUpdateService;
import de.dordarix.gui.service.IoddFinderService;
import de.dordarix.gui.service.IoddLoadingService;
import de.dordarix.gui.service.IoddLocalsService;

import java.nio.file.Path;
import java.util.Set;

import javax.inject.Provider;

/**
 * Binding that creates {@link MainLayoutPanel} instances and injects their fields.
 */
public final class MainLayoutPanel$$InjectAdapter extends Binding<MainLayoutPanel> {
  /**
   * Each field holds the binding for one injected member of MainLayoutPanel; all of them stay null
   * until attach assigns them.
   */
  private Binding<Path> errorsPath;
  private Binding<String> currentVersion;
  private Binding<Path> updatePath;
  private Binding<String> updateCommand;
  private Binding<String> updateVersion;
  private Binding<Path> driverPath;
  private Binding<Integer> ioddOpenLimit;
  private Binding<CommunicationAgent> communicationAgent;
  private Binding<CheckForUpdateService> checkForUpdateService;
  private Binding<IoddFinderService> ioddFinderService;
  private Binding<IoddLocalsService> ioddLocalsService;
  private Binding<Provider<IoddLoadingService>> ioddLoadingServiceProvider;
  private Binding<Provider<AboutPanel>> aboutPanelProvider;
  private Binding<Provider<SettingsPanel>> settingsPanelProvider;
  private Binding<DeviceEntityPanel.Factory> deviceEntityPanelFactory;
  /**
   * Members binding of the superclass, used to fill the fields that AlertBasedComponent declares
   * itself.
   */
  private Binding<AlertBasedComponent> supertype;

  public MainLayoutPanel$$InjectAdapter() {
    // The first key is the one used to provide instances, the second the one used for member
    // injection; false marks the binding as not a singleton, so get builds a new panel on every
    // call.
    super("de.dordarix.gui.component.MainLayoutPanel", "members/de.dordarix.gui.component.MainLayoutPanel", false, MainLayoutPanel.class);
  }

  /**
   * Links requests to the bindings they need, potentially deferring the linking until errors can
   * be reported.
   */
  @Override
  public void attach(Linker linker) {
    // Keys for named values are the qualifier annotation's text, a slash, then the type name, so
    // each key must match the qualifier on the providing side character for character.
    errorsPath = (Binding<Path>) linker.requestBinding("@javax.inject.Named(value=path.errors)/java.nio.file.Path", MainLayoutPanel.class, getClass().getClassLoader());
    currentVersion = (Binding<String>) linker.requestBinding("@javax.inject.Named(value=app.version)/java.lang.String", MainLayoutPanel.class, getClass().getClassLoader());
    updatePath = (Binding<Path>) linker.requestBinding("@javax.inject.Named(value=app.update.path)/java.nio.file.Path", MainLayoutPanel.class, getClass().getClassLoader());
    updateCommand = (Binding<String>) linker.requestBinding("@javax.inject.Named(value=app.update.cmd)/java.lang.String", MainLayoutPanel.class, getClass().getClassLoader());
    updateVersion = (Binding<String>) linker.requestBinding("@javax.inject.Named(value=app.update.ver)/java.lang.String", MainLayoutPanel.class, getClass().getClassLoader());
    driverPath = (Binding<Path>) linker.requestBinding("@javax.inject.Named(value=app.driver)/java.nio.file.Path", MainLayoutPanel.class, getClass().getClassLoader());
    // The int field is requested under the boxed Integer key; the value is unboxed on assignment
    // in injectMembers, so a null there would throw a NullPointerException.
    ioddOpenLimit = (Binding<Integer>) linker.requestBinding("@javax.inject.Named(value=app.limit)/java.lang.Integer", MainLayoutPanel.class, getClass().getClassLoader());
    communicationAgent = (Binding<CommunicationAgent>) linker.requestBinding("de.dordarix.gui.agent.CommunicationAgent", MainLayoutPanel.class, getClass().getClassLoader());
    checkForUpdateService = (Binding<CheckForUpdateService>) linker.requestBinding("de.dordarix.gui.service.CheckForUpdateService", MainLayoutPanel.class, getClass().getClassLoader());
    ioddFinderService = (Binding<IoddFinderService>) linker.requestBinding("de.dordarix.gui.service.IoddFinderService", MainLayoutPanel.class, getClass().getClassLoader());
    ioddLocalsService = (Binding<IoddLocalsService>) linker.requestBinding("de.dordarix.gui.service.IoddLocalsService", MainLayoutPanel.class, getClass().getClassLoader());
    // These three keys ask for a Provider instead of an instance, so the panel receives a source
    // it can call later rather than an object created at injection time.
    ioddLoadingServiceProvider = (Binding<Provider<IoddLoadingService>>) linker.requestBinding("javax.inject.Provider<de.dordarix.gui.service.IoddLoadingService>", MainLayoutPanel.class, getClass().getClassLoader());
    aboutPanelProvider = (Binding<Provider<AboutPanel>>) linker.requestBinding("javax.inject.Provider<de.dordarix.gui.component.AboutPanel>", MainLayoutPanel.class, getClass().getClassLoader());
    settingsPanelProvider = (Binding<Provider<SettingsPanel>>) linker.requestBinding("javax.inject.Provider<de.dordarix.gui.component.SettingsPanel>", MainLayoutPanel.class, getClass().getClassLoader());
    deviceEntityPanelFactory = (Binding<DeviceEntityPanel.Factory>) linker.requestBinding("de.dordarix.gui.component.DeviceEntityPanel$Factory", MainLayoutPanel.class, getClass().getClassLoader());
    // The members/ prefix requests field injection for AlertBasedComponent, not a way to construct
    // one; the two extra flags loosen the checks the linker applies to this superclass key.
    supertype = (Binding<AlertBasedComponent>) linker.requestBinding("members/de.dordarix.gui.component.AlertBasedComponent", MainLayoutPanel.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Adds the dependencies of this type to {@code getBindings} and
   * {@code injectMembersBindings}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into injectMembersBindings and none into getBindings, because the panel
    // has no injected constructor and receives all its dependencies through fields.
    injectMembersBindings.add(errorsPath);
    injectMembersBindings.add(currentVersion);
    injectMembersBindings.add(updatePath);
    injectMembersBindings.add(updateCommand);
    injectMembersBindings.add(updateVersion);
    injectMembersBindings.add(driverPath);
    injectMembersBindings.add(ioddOpenLimit);
    injectMembersBindings.add(communicationAgent);
    injectMembersBindings.add(checkForUpdateService);
    injectMembersBindings.add(ioddFinderService);
    injectMembersBindings.add(ioddLocalsService);
    injectMembersBindings.add(ioddLoadingServiceProvider);
    injectMembersBindings.add(aboutPanelProvider);
    injectMembersBindings.add(settingsPanelProvider);
    injectMembersBindings.add(deviceEntityPanelFactory);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a fully-initialized instance of this binding's key.
   */
  @Override
  public MainLayoutPanel get() {
    // Construction and injection are separate steps, so the same injectMembers path also serves
    // callers that already hold a panel.
    MainLayoutPanel result = new MainLayoutPanel();
    injectMembers(result);
    return result;
  }

  /**
   * Injects the fields declared on {@code instance} and its supertypes.
   */
  @Override
  public void injectMembers(MainLayoutPanel object) {
    // Values are read from the bindings at the moment of injection, so each panel receives
    // whatever the bindings return at that time.
    object.errorsPath = errorsPath.get();
    object.currentVersion = currentVersion.get();
    object.updatePath = updatePath.get();
    object.updateCommand = updateCommand.get();
    object.updateVersion = updateVersion.get();
    object.driverPath = driverPath.get();
    object.ioddOpenLimit = ioddOpenLimit.get();
    object.communicationAgent = communicationAgent.get();
    object.checkForUpdateService = checkForUpdateService.get();
    object.ioddFinderService = ioddFinderService.get();
    object.ioddLocalsService = ioddLocalsService.get();
    object.ioddLoadingServiceProvider = ioddLoadingServiceProvider.get();
    object.aboutPanelProvider = aboutPanelProvider.get();
    object.settingsPanelProvider = settingsPanelProvider.get();
    object.deviceEntityPanelFactory = deviceEntityPanelFactory.get();
    // The superclass fields are filled last, after all fields declared by MainLayoutPanel itself.
    supertype.injectMembers(object);
  }

}
