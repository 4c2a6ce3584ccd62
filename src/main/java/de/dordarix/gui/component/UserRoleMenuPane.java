/*
 * Shows a user role's process data menu and variable menu as two tree tables. Each leaf row gets a
 * remote and a local control, built on demand from the reference and fetched through per-reference
 * memo wrappers. Four observable filtered lists track which local slots hold bytes or have
 * converter errors. They are seeded in initialize, rebuilt when condition variables change, and
 * bound into the local controls to drive the erase-all, set-all and write-all actions. Width
 * changes of the parameter and remote columns are mirrored between the two tables. Write-all
 * groups edited variables by root and sends one single write per root, or one block write, then
 * routes each response back to the matching local slots.
 */
package de.dordarix.gui.component;

import de.dordarix.domain.ProcessDataEntity;
import de.dordarix.domain.VariableEntity;
import de.dordarix.domain.data.DataItem;
import de.dordarix.domain.menu.MenuContainer;
import de.dordarix.domain.menu.MenuLeaf;
import de.dordarix.domain.menu.MenuNode;
import de.dordarix.domain.reference.ButtonVariableEntityReference;
import de.dordarix.domain.reference.ProcessDataEntityReference;
import de.dordarix.domain.reference.VariableEntityReference;
import de.dordarix.domain.value.ValueSlot;
import de.dordarix.format.util.Lazy;
import de.dordarix.gui.agent.CommunicationAgent;
import de.dordarix.gui.menu.TreeItemVisitor;
import de.dordarix.gui.mixin.IsduLookupMixin;
import de.dordarix.gui.util.Activable;
import de.dordarix.gui.util.Memoize;
import de.dordarix.gui.util.Observables;
import de.dordarix.gui.util.Selectable;
import de.dordarix.iolink.comm.IsduException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.util.Pair;

import javax.inject.Inject;

/**
 * <p>Panel showing the process data menu and the variable menu of a user role, each in its own {@link TreeTableView}.</p>
 */
public abstract class UserRoleMenuPane extends AbstractComponent
    implements CommunicationAgent.Mixin, IsduLookupMixin, Activable {

  // *****************************************************************************************************************
  // Dependencies
  // *****************************************************************************************************************

  @Inject
  CommunicationAgent communicationAgent;

  /**
   * Each factory field is also assigned in the constructor from the Factory's injected fields, so
   * it holds a value after createInstance builds the pane with new.
   */
  @Inject
  ProcessDataRemoteControl.Factory processDataRemoteControlFactory;

  @Inject
  ProcessDataLocalControl.Factory processDataLocalControlFactory;

  @Inject
  VariableRemoteControl.Factory variableRemoteControlFactory;

  @Inject
  VariableLocalControl.Factory variableLocalControlFactory;

  @Inject
  VariableButtonControl.Factory variableButtonControlFactory;

  // *****************************************************************************************************************
  // Views
  // *****************************************************************************************************************

  @FXML
  TreeTableView<MenuNode<Pair<VariableEntity, String>, ProcessDataEntityReference>> pdView;
  /**
   * Cell value is a pair of the node title and an optional description, which becomes the tooltip.
   */
  @FXML
  TreeTableColumn<MenuNode<Pair<VariableEntity, String>, ProcessDataEntityReference>, Pair<String, Optional<String>>> pdParameterColumn;
  /**
   * Cell value is the leaf's reference, or null on container rows, which then show no graphic.
   */
  @FXML
  TreeTableColumn<MenuNode<Pair<VariableEntity, String>, ProcessDataEntityReference>, ProcessDataEntityReference> pdRemoteColumn;
  @FXML
  TreeTableColumn<MenuNode<Pair<VariableEntity, String>, ProcessDataEntityReference>, ProcessDataEntityReference> pdLocalColumn;

  /**
   * Same structure as pdView, with variable references in the leaves; its rows also offer a reload
   * action.
   */
  @FXML
  TreeTableView<MenuNode<Pair<VariableEntity, String>, VariableEntityReference>> varView;
  @FXML
  TreeTableColumn<MenuNode<Pair<VariableEntity, String>, VariableEntityReference>, Pair<String, Optional<String>>> varParameterColumn;
  @FXML
  TreeTableColumn<MenuNode<Pair<VariableEntity, String>, VariableEntityReference>, VariableEntityReference> varRemoteColumn;
  @FXML
  TreeTableColumn<MenuNode<Pair<VariableEntity, String>, VariableEntityReference>, VariableEntityReference> varLocalColumn;

  // *****************************************************************************************************************
  // Private state
  // *****************************************************************************************************************

  private final boolean isBlockParameterSupport;

  /**
   * isBlockParameterSupport selects in varWriteAll between one block write and one single write
   * per root; isDataStorageSupport is passed to those writes and to the variable local and button
   * controls.
   */
  private final boolean isDataStorageSupport;

  /**
   * Both menus are checked for null in the constructor and read again whenever the tracking lists
   * are rebuilt.
   */
  private final MenuContainer<Pair<VariableEntity, String>, ProcessDataEntityReference> pdMenu;

  private final MenuContainer<Pair<VariableEntity, String>, VariableEntityReference> varMenu;

  /**
   * Drives the variable remote, local and button controls and the reload item; varRefresh and
   * varWriteAll also read it through isActive() to decide whether to talk to the device.
   */
  private final BooleanProperty isActiveProperty = new SimpleBooleanProperty();

  /**
   * Only the process data local controls bind to this flag; nothing in this class sets it.
   */
  private final BooleanProperty isPdActiveProperty = new SimpleBooleanProperty();

  /**
   * Cells ask these wrappers for the node of their reference rather than building a control in
   * every updateItem call; a create method returns null when the reference gets no control.
   */
  private final Memoize<ProcessDataEntityReference, Node> pdRemoteNodes = new Memoize<>(this::createPdRemoteControl);

  private final Memoize<ProcessDataEntityReference, Node> pdLocalNodes = new Memoize<>(this::createPdLocalControl);

  private final Memoize<VariableEntityReference, Node> varRemoteNodes = new Memoize<>(this::createVarRemoteControl);

  private final Memoize<VariableEntityReference, Node> varLocalNodes = new Memoize<>(this::createVarLocalControl);

  /**
   * Readable leaves of the variable menu, produced by collectReadableVariables through Lazy and
   * used only by varRefresh.
   */
  private final Lazy<Collection<VariableEntityReference>> varReadableEntityReferences
      = Lazy.create(this::collectReadableVariables);

  /**
   * The extractor watches each reference's local slot bytes, so a change re-runs the filter and
   * the reference enters or leaves this view. It calls get() on the Optional slot, so only
   * references with a local slot may go into the source; initialize adds those passing
   * isLocalSlotExist.
   */
  private final FilteredList<ProcessDataEntityReference> pdWithNotEmptyLocalSlots
      = FXCollections.observableArrayList(
      (ProcessDataEntityReference ref) -> new Observable[] {ref.getLocalSlot().get().bytesProperty()})
      .filtered(ProcessDataEntityReference::isLocalSlotNotEmpty);

  /**
   * Holds the same references as the source above, but the extractor watches
   * converterExceptionProperty, so the view lists those whose local slot has a converter error.
   */
  private final FilteredList<ProcessDataEntityReference> pdWithLocalSlotsConverterExceptions
      = FXCollections.observableArrayList(
      (ProcessDataEntityReference ref) -> new Observable[] {ref.getLocalSlot().get().converterExceptionProperty()})
      .filtered(ProcessDataEntityReference::isLocalSlotConverterException);

  /**
   * Source holds the writable leaves of the variable menu; the extractor calls get() on each one's
   * local slot, so every reference added needs one.
   */
  private final FilteredList<VariableEntityReference> varWithNotEmptyLocalSlots
      = FXCollections.observableArrayList(
      (VariableEntityReference ref) -> new Observable[] {ref.getLocalSlot().get().bytesProperty()})
      .filtered(VariableEntityReference::isLocalSlotNotEmpty);

  /**
   * Same references as varWithNotEmptyLocalSlots, filtered on converter errors instead of bytes.
   */
  private final FilteredList<VariableEntityReference> varWithLocalSlotsConverterExceptions
      = FXCollections.observableArrayList(
      (VariableEntityReference ref) -> new Observable[] {ref.getLocalSlot().get().converterExceptionProperty()})
      .filtered(VariableEntityReference::isLocalSlotConverterException);

  /**
   * Set while arrangeColumnWidths is resizing, so a nested call returns at once.
   */
  private final AtomicBoolean isColumnWidthsAlignment = new AtomicBoolean();

  // *****************************************************************************************************************
  // Initialization
  // *****************************************************************************************************************

  private UserRoleMenuPane(Factory factory, boolean isBlockParameterSupport, boolean isDataStorageSupport,
      MenuContainer<Pair<VariableEntity, String>, ProcessDataEntityReference> pdMenu,
      MenuContainer<Pair<VariableEntity, String>, VariableEntityReference> varMenu) {

    super(factory);

    // Dependencies come from the Factory's injected fields because createInstance constructs the
    // pane directly with new.
    communicationAgent = factory.communicationAgent;

    processDataRemoteControlFactory = factory.processDataRemoteControlFactory;

    processDataLocalControlFactory = factory.processDataLocalControlFactory;

    variableRemoteControlFactory = factory.variableRemoteControlFactory;

    variableLocalControlFactory = factory.variableLocalControlFactory;

    variableButtonControlFactory = factory.variableButtonControlFactory;

    this.isBlockParameterSupport = isBlockParameterSupport;

    this.isDataStorageSupport = isDataStorageSupport;

    // A null menu fails here with a NullPointerException instead of later inside initialize.
    this.pdMenu = Objects.requireNonNull(pdMenu);

    this.varMenu = Objects.requireNonNull(varMenu);

  }

  // *****************************************************************************************************************
  // Mixins - getters
  // *****************************************************************************************************************

  @Override
  public CommunicationAgent getCommunicationAgent() {

    // Supplies the agent that the CommunicationAgent.Mixin calls, such as setProcessDataAsync and
    // the parameter writes, go through.
    return communicationAgent;

  }

  public boolean isBlockParameterSupport() {

    return isBlockParameterSupport;

  }

  public boolean isDataStorageSupport() {

    return isDataStorageSupport;

  }

  // *****************************************************************************************************************
  // Accessors - getters
  // *****************************************************************************************************************

  public MenuContainer<Pair<VariableEntity, String>, ProcessDataEntityReference> getPdMenu() {

    return pdMenu;

  }

  public MenuContainer<Pair<VariableEntity, String>, VariableEntityReference> getVarMenu() {

    return varMenu;

  }

  @Override
  public BooleanProperty isActiveProperty() {

    return isActiveProperty;

  }

  /**
   * <p>Checks whether the process data menu is active.</p>
   *
   * @return <code>true</code> if process data menu is active, <code>false</code> otherwise
   */

  public boolean isPdActive() {

    return isPdActiveProperty.get();

  }

  /**
   * <p>Property of process data menu active state.</p>
   *
   * @return property of process data menu active state
   */

  public BooleanProperty isPdActiveProperty() {

    return isPdActiveProperty;

  }

  // *****************************************************************************************************************
  // Views setup
  // *****************************************************************************************************************

  @Override
  protected void initialize(ResourceBundle resources) {

    // The parent is cast to TitledPane, so this pane must be placed in one; its header takes the
    // variable menu's title and keeps its text when there is none. The following lines seed the
    // tracking lists: process data references with a local slot and writable variable references,
    // each copied into the source of its converter-error twin.
    varMenu.getTitle().ifPresent(((TitledPane) parent)::setText);

    ((ObservableList) pdWithNotEmptyLocalSlots.getSource()).addAll(pdMenu.collectLeafs(ProcessDataEntityReference::isLocalSlotExist));

    ((ObservableList) pdWithLocalSlotsConverterExceptions.getSource()).addAll(pdWithNotEmptyLocalSlots.getSource());

    ((ObservableList) varWithNotEmptyLocalSlots.getSource()).addAll(varMenu.collectLeafs(VariableEntityReference
        .when(VariableEntityReference::isWritable)));

    ((ObservableList) varWithLocalSlotsConverterExceptions.getSource()).addAll(varWithNotEmptyLocalSlots.getSource());

    // Only the first distinct condition variable of the process data menu is watched. When its
    // value changes, both process data lists are refilled with setAll from pdMenu.collectLeafs.
    // The refill is posted with runLater so it runs on the FX application thread whichever thread
    // changed the value.
    findPdConditionVariable().ifPresent(e -> e.valueProperty().addListener(((observable, oldValue, newValue) -> {

      Platform.runLater(() -> {

        ((ObservableList) pdWithNotEmptyLocalSlots.getSource()).setAll(pdMenu.collectLeafs(ProcessDataEntityReference::isLocalSlotExist));

        ((ObservableList) pdWithLocalSlotsConverterExceptions.getSource()).setAll(pdWithNotEmptyLocalSlots.getSource());

      });

    })));

    // The extractor turns a value change of any listed condition variable into a list change, so
    // one listener covers them all.
    ObservableList<VariableEntity> varConditionEntities = FXCollections
        .observableArrayList(e -> new Observable[] {e.valueProperty()});

    // collectConditionVariables already removes duplicates, so each variable is watched once.
    varConditionEntities.addAll(collectConditionVariables());

    // Any change, including a value update of a single variable, refills both variable tracking
    // lists on the FX thread from the writable leaves collected at that moment.
    varConditionEntities.addListener((ListChangeListener.Change<? extends VariableEntity> change) -> {

      Platform.runLater(() -> {

        ((ObservableList) varWithNotEmptyLocalSlots.getSource()).setAll(varMenu.collectLeafs(VariableEntityReference
            .when(VariableEntityReference::isWritable)));

        ((ObservableList) varWithLocalSlotsConverterExceptions.getSource()).setAll(varWithNotEmptyLocalSlots.getSource());

      });

    });

    // Multiple selection lets several rows show their controls in the selected state together.
    pdView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

    // TreeItemVisitor turns the menu tree into the TreeItem tree the table displays.
    pdView.setRoot(pdMenu.accept(new TreeItemVisitor<>()));

    // Each row gets its own context menu whose item states follow the row's current tree item.
    pdView.setRowFactory(view -> getPdRow(view));

    // The remote and local columns share getPdCellValue and differ only in the cell factory, and
    // so in which memo wrapper supplies the graphic.
    pdParameterColumn.setReorderable(false);

    pdParameterColumn.setCellValueFactory(features -> getPdCellName(features));

    pdParameterColumn.setCellFactory(column -> createPdParameterCell(column));

    pdRemoteColumn.setReorderable(false);

    pdRemoteColumn.setCellValueFactory(features -> getPdCellValue(features));

    pdRemoteColumn.setCellFactory(column -> createPdRemoteCell(column));

    pdLocalColumn.setReorderable(false);

    pdLocalColumn.setCellValueFactory(features -> getPdCellValue(features));

    pdLocalColumn.setCellFactory(column -> createPdLocalCell(column));

    // Mirrors the process data table setup for the variable table.
    varView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

    varView.setRoot(varMenu.accept(new TreeItemVisitor<>()));

    varView.setRowFactory(view -> getVarRow(view));

    varParameterColumn.setReorderable(false);

    varParameterColumn.setCellValueFactory(features -> getVarCellName(features));

    varParameterColumn.setCellFactory(column -> createVarParameterCell(column));

    varRemoteColumn.setReorderable(false);

    varRemoteColumn.setCellValueFactory(features -> getVarCellValue(features));

    varRemoteColumn.setCellFactory(column -> createVarRemoteCell(column));

    varLocalColumn.setReorderable(false);

    varLocalColumn.setCellValueFactory(features -> getVarCellValue(features));

    varLocalColumn.setCellFactory(column -> createVarLocalCell(column));

    // Only parameter and remote columns are watched; local columns are never aligned between the
    // tables.
    pdParameterColumn.widthProperty().addListener((observable, oldValue, newValue) ->
        onColumnWidthChanged(observable, oldValue, newValue));

    pdRemoteColumn.widthProperty().addListener((observable, oldValue, newValue) ->
        onColumnWidthChanged(observable, oldValue, newValue));

    varParameterColumn.widthProperty().addListener((observable, oldValue, newValue) ->
        onColumnWidthChanged(observable, oldValue, newValue));

    varRemoteColumn.widthProperty().addListener((observable, oldValue, newValue) ->
        onColumnWidthChanged(observable, oldValue, newValue));

    // Losing focus clears the selection, so controls bound to row selection leave the selected
    // state.
    pdView.focusedProperty().addListener((observable, oldValue, newValue) -> {

      if (newValue) return;

      pdView.getSelectionModel().clearSelection();

    });

    varView.focusedProperty().addListener((observable, oldValue, newValue) -> {

      if (newValue) return;

      varView.getSelectionModel().clearSelection();

    });

    // Queued to run after initialize returns, so both tables start with no row selected.
    Platform.runLater(() -> pdView.getSelectionModel().clearSelection());

    Platform.runLater(() -> varView.getSelectionModel().clearSelection());

  }

  // *****************************************************************************************************************
  // Process data views
  // *****************************************************************************************************************

  private TreeTableRow<MenuNode<Pair<VariableEntity, String>, ProcessDataEntityReference>> getPdRow(
      TreeTableView<MenuNode<Pair<VariableEntity, String>, ProcessDataEntityReference>> menuNodeTreeTableView) {

    // The table argument is not read; the row refers to pdView directly.
    TreeTableRow<MenuNode<Pair<VariableEntity, String>, ProcessDataEntityReference>> row = new TreeTableRow<>();

    // Pressing a row with no tree item, below the last entry, clears the selection; pressing a
    // filled row keeps the default selection handling.
    row.setOnMousePressed(event -> {

      if (Objects.nonNull(row.getTreeItem())) return;

      pdView.getSelectionModel().clearSelection();

    });

    // Labels are looked up by resource key through getString.
    MenuItem expandItem = new MenuItem(getString("gui.menu.pane.expand"));

    MenuItem collapseItem = new MenuItem(getString("gui.menu.pane.collapse"));

    MenuItem expandAllItem = new MenuItem(getString("gui.menu.pane.expandall"));

    MenuItem collapseAllItem = new MenuItem(getString("gui.menu.pane.collapseall"));

    // Expand is disabled for a leaf or an already expanded item; collapse below is disabled for a
    // leaf or a collapsed item.
    expandItem.disableProperty().bind(Observables.convert(row.treeItemProperty(),

        it -> it.isLeaf() || it.isExpanded(), true));

    collapseItem.disableProperty().bind(Observables.convert(row.treeItemProperty(),

        it -> it.isLeaf() || !it.isExpanded(), true));

    expandItem.setOnAction(event -> row.getTreeItem().setExpanded(true));

    collapseItem.setOnAction(event -> row.getTreeItem().setExpanded(false));

    expandAllItem.disableProperty().bind(row.treeItemProperty().isNull());

    collapseAllItem.disableProperty().bind(row.treeItemProperty().isNull());

    // flatten starts at the parent of the pressed item and yields the parent, then every non-leaf
    // descendant; skip(1) drops the parent. Example: parent P with container A holding container B
    // and leaf L yields P, A, B, so A and B expand while P keeps its state.
    expandAllItem.setOnAction(event -> flatten(row.getTreeItem().getParent(), it -> !it.isLeaf())
        .skip(1L).forEach(it -> it.setExpanded(true)));

    collapseAllItem.setOnAction(event -> flatten(row.getTreeItem().getParent(), it -> !it.isLeaf())
        .skip(1L).forEach(it -> it.setExpanded(false)));

    // The separator splits single-item actions from the whole-level actions.
    row.setContextMenu(new ContextMenu(expandItem, collapseItem, new SeparatorMenuItem(),
        expandAllItem, collapseAllItem));

    return row;

  }

  private ObservableValue<Pair<String, Optional<String>>> getPdCellName(
      TreeTableColumn.CellDataFeatures<MenuNode<Pair<VariableEntity, String>, ProcessDataEntityReference>,
          Pair<String, Optional<String>>> features) {

    // Nodes without a title show "-".
    String title = features.getValue().getValue().getTitle().orElse("-");

    // Only leaves carry a description, taken from the process data reference; containers get an
    // empty Optional and so no tooltip.
    Optional<String> description = features.getValue().getValue()
        .accept(MenuNode.Visitor.from(Optional.empty(),
            (MenuLeaf leaf) -> ((ProcessDataEntityReference) leaf.getEntity()).getProcessDataDescription()));

    // A fresh property holding a fixed pair, so the cell text changes only when the cell asks for
    // the value again.
    return new SimpleObjectProperty<>(new Pair<>(title, description));

  }

  private ObservableValue<ProcessDataEntityReference> getPdCellValue(
      TreeTableColumn.CellDataFeatures<MenuNode<Pair<VariableEntity, String>, ProcessDataEntityReference>,
          ProcessDataEntityReference> features) {

    // Containers map to null and leaves to their reference, which the remote and local cells turn
    // into a graphic.
    return new SimpleObjectProperty<>(features.getValue().getValue()
        .accept(MenuNode.Visitor.from((ProcessDataEntityReference ) null, MenuLeaf::getEntity)));

  }

  // *****************************************************************************************************************
  // Variable views
  // *****************************************************************************************************************

  private TreeTableRow<MenuNode<Pair<VariableEntity, String>, VariableEntityReference>> getVarRow(
      TreeTableView<MenuNode<Pair<VariableEntity, String>, VariableEntityReference>> menuNodeTreeTableView) {

    TreeTableRow<MenuNode<Pair<VariableEntity, String>, VariableEntityReference>> row = new TreeTableRow<>();

    row.setOnMousePressed(event -> {

      if (Objects.nonNull(row.getTreeItem())) return;

      varView.getSelectionModel().clearSelection();

    });

    // Same row behavior as the process data rows, plus a reload item that carries an icon from
    // getIconLabel.
    MenuItem reloadItem = new MenuItem(getString("gui.menu.pane.reload"), getIconLabel("\uf01e"));

    MenuItem expandItem = new MenuItem(getString("gui.menu.pane.expand"));

    MenuItem collapseItem = new MenuItem(getString("gui.menu.pane.collapse"));

    MenuItem expandAllItem = new MenuItem(getString("gui.menu.pane.expandall"));

    MenuItem collapseAllItem = new MenuItem(getString("gui.menu.pane.collapseall"));

    // Reload re-reads all readable variables through varRefresh and is disabled while the pane is
    // inactive.
    reloadItem.setOnAction(event -> varRefresh());

    reloadItem.disableProperty().bind(isActiveProperty.not());

    expandItem.setOnAction(event -> row.getTreeItem().setExpanded(true));

    collapseItem.setOnAction(event -> row.getTreeItem().setExpanded(false));

    expandItem.disableProperty().bind(Observables.convert(row.treeItemProperty(),

        it -> it.isLeaf() || it.isExpanded(), true));

    collapseItem.disableProperty().bind(Observables.convert(row.treeItemProperty(),

        it -> it.isLeaf() || !it.isExpanded(), true));

    expandAllItem.setOnAction(event -> flatten(row.getTreeItem().getParent(), it -> !it.isLeaf())
        .skip(1L).forEach(it -> it.setExpanded(true)));

    collapseAllItem.setOnAction(event -> flatten(row.getTreeItem().getParent(), it -> !it.isLeaf())
        .skip(1L).forEach(it -> it.setExpanded(false)));

    expandAllItem.disableProperty().bind(row.treeItemProperty().isNull());

    collapseAllItem.disableProperty().bind(row.treeItemProperty().isNull());

    // Reload comes first, split from the expand and collapse items by separators.
    row.setContextMenu(new ContextMenu(reloadItem, new SeparatorMenuItem(), expandItem,
        collapseItem, new SeparatorMenuItem(), expandAllItem, collapseAllItem));

    return row;

  }

  private ObservableValue<Pair<String, Optional<String>>> getVarCellName(
      TreeTableColumn.CellDataFeatures<MenuNode<Pair<VariableEntity, String>, VariableEntityReference>,
          Pair<String, Optional<String>>> features) {

    String title = features.getValue().getValue().getTitle().orElse("-");

    Optional<String> description = features.getValue().getValue()
        .accept(MenuNode.Visitor.from(Optional.empty(),
            (MenuLeaf leaf) -> ((VariableEntityReference) leaf.getEntity()).getDescription()));

    return new SimpleObjectProperty<>(new Pair<>(title, description));

  }

  private ObservableValue<VariableEntityReference> getVarCellValue(
      TreeTableColumn.CellDataFeatures<MenuNode<Pair<VariableEntity, String>, VariableEntityReference>,
          VariableEntityReference> features) {

    return new SimpleObjectProperty<>(features.getValue().getValue()
        .accept(MenuNode.Visitor.from((VariableEntityReference) null, MenuLeaf::getEntity)));

  }

  // *****************************************************************************************************************
  // Process data cells
  // *****************************************************************************************************************

  private TreeTableCell<MenuNode<Pair<VariableEntity, String>, ProcessDataEntityReference>, Pair<String, Optional<String>>>
  createPdParameterCell(
      TreeTableColumn<MenuNode<Pair<VariableEntity, String>, ProcessDataEntityReference>, Pair<String, Optional<String>>> column) {

    // Shows the title, with the description as tooltip, for both leaf and container rows.
    return new TreeTableCell<MenuNode<Pair<VariableEntity, String>, ProcessDataEntityReference>, Pair<String, Optional<String>>>() {

      @Override
      protected void updateItem(Pair<String, Optional<String>> item, boolean empty) {

        super.updateItem(item, empty);

        // A null item means an empty row. The text binding is removed before setText, because
        // setting a bound property throws.
        if (Objects.isNull(item)) {

          textProperty().unbind();

          setText(null);

          setTooltip(null);

          return;

        }

        // The text follows the row's selection through Observables.selectable, given the title
        // pair and two separator strings; binding again replaces any earlier binding of a reused
        // cell.
        textProperty().bind(Observables.selectable(getTreeTableRow().selectedProperty(), item, " »", "\n  "));

        // A tooltip is set only when a description exists.
        setTooltip(item.getValue().map(Tooltip::new).orElse(null));

      }

    };

  }

  private TreeTableCell<MenuNode<Pair<VariableEntity, String>, ProcessDataEntityReference>, ProcessDataEntityReference>
  createPdRemoteCell(
      TreeTableColumn<MenuNode<Pair<VariableEntity, String>, ProcessDataEntityReference>, ProcessDataEntityReference> column) {

    return new TreeTableCell<MenuNode<Pair<VariableEntity, String>, ProcessDataEntityReference>, ProcessDataEntityReference>() {

      @Override
      public void updateItem(ProcessDataEntityReference item, boolean empty) {

        super.updateItem(item, empty);

        // The graphic is cleared first, so a reused cell that moves to a container or empty row
        // does not keep the node it showed before.
        setGraphic(null);

        if (Objects.isNull(item)) return;

        Node node = pdRemoteNodes.apply(item);

        // Each control holds a Selectable as user data. Its selected flag is bound to the current
        // row's selection and rebound on every update, so it follows whichever row now shows the
        // node.
        if (Objects.isNull(node)) return;

        ((Selectable) node.getUserData()).isSelectedProperty().bind(getTreeTableRow().selectedProperty());

        setGraphic(node);

      }

    };

  }

  private TreeTableCell<MenuNode<Pair<VariableEntity, String>, ProcessDataEntityReference>, ProcessDataEntityReference>
  createPdLocalCell(
      TreeTableColumn<MenuNode<Pair<VariableEntity, String>, ProcessDataEntityReference>, ProcessDataEntityReference> column) {

    return new TreeTableCell<MenuNode<Pair<VariableEntity, String>, ProcessDataEntityReference>, ProcessDataEntityReference>() {

      @Override
      public void updateItem(ProcessDataEntityReference item, boolean empty) {

        super.updateItem(item, empty);

        setGraphic(null);

        if (Objects.isNull(item)) return;

        // Null comes back for references without a local slot, leaving the cell blank.
        Node node = pdLocalNodes.apply(item);

        if (Objects.isNull(node)) return;

        ((Selectable) node.getUserData()).isSelectedProperty().bind(getTreeTableRow().selectedProperty());

        setGraphic(node);

      }

    };

  }

  // *****************************************************************************************************************
  // Variable cells
  // *****************************************************************************************************************

  private TreeTableCell<MenuNode<Pair<VariableEntity, String>, VariableEntityReference>, Pair<String, Optional<String>>>
  createVarParameterCell(
      TreeTableColumn<MenuNode<Pair<VariableEntity, String>, VariableEntityReference>, Pair<String, Optional<String>>> column) {

    // Same as createPdParameterCell, for variable rows.
    return new TreeTableCell<MenuNode<Pair<VariableEntity, String>, VariableEntityReference>, Pair<String, Optional<String>>>() {

      @Override
      protected void updateItem(Pair<String, Optional<String>> item, boolean empty) {

        super.updateItem(item, empty);

        if (Objects.isNull(item)) {

          textProperty().unbind();

          setText(null);

          setTooltip(null);

          return;

        }

        textProperty().bind(Observables.selectable(getTreeTableRow().selectedProperty(), item, " »", "\n  "));

        setTooltip(item.getValue().map(Tooltip::new).orElse(null));

      }

    };

  }

  private TreeTableCell<MenuNode<Pair<VariableEntity, String>, VariableEntityReference>, VariableEntityReference>
  createVarRemoteCell(
      TreeTableColumn<MenuNode<Pair<VariableEntity, String>, VariableEntityReference>, VariableEntityReference> column) {

    return new TreeTableCell<MenuNode<Pair<VariableEntity, String>, VariableEntityReference>, VariableEntityReference>() {

      @Override
      public void updateItem(VariableEntityReference item, boolean empty) {

        super.updateItem(item, empty);

        setGraphic(null);

        if (Objects.isNull(item)) return;

        // Null for references that are not readable, so only readable variables show a remote
        // control.
        Node node = varRemoteNodes.apply(item);

        if (Objects.isNull(node)) return;

        ((Selectable) node.getUserData()).isSelectedProperty().bind(getTreeTableRow().selectedProperty());

        setGraphic(node);

      }

    };

  }

  private TreeTableCell<MenuNode<Pair<VariableEntity, String>, VariableEntityReference>, VariableEntityReference>
  createVarLocalCell(
      TreeTableColumn<MenuNode<Pair<VariableEntity, String>, VariableEntityReference>, VariableEntityReference> column) {

    return new TreeTableCell<MenuNode<Pair<VariableEntity, String>, VariableEntityReference>, VariableEntityReference>() {

      @Override
      public void updateItem(VariableEntityReference item, boolean empty) {

        super.updateItem(item, empty);

        setGraphic(null);

        if (Objects.isNull(item)) return;

        // Null for references without a local slot. Otherwise the node is a local or button
        // control, depending on the reference kind.
        Node node = varLocalNodes.apply(item);

        if (Objects.isNull(node)) return;

        ((Selectable) node.getUserData()).isSelectedProperty().bind(getTreeTableRow().selectedProperty());

        setGraphic(node);

      }

    };

  }

  // *****************************************************************************************************************
  // Helpers
  // *****************************************************************************************************************

  private Optional<VariableEntity> findPdConditionVariable() {

    // Only the first distinct condition variable is returned; the result is empty when the process
    // data menu has no conditions.
    return pdMenu.collectConditions().stream()
        .map(MenuNode.Condition::getPayload)
        .map(Pair::getKey)
        .distinct()
        .findFirst();

  }

  private Collection<VariableEntity> collectConditionVariables() {

    // distinct relies on the equality of VariableEntity, so one variable used by several
    // conditions appears once.
    return varMenu.collectConditions().stream()
        .map(MenuNode.Condition::getPayload)
        .map(Pair::getKey)
        .distinct()
        .collect(Collectors.toList());

  }

  private Collection<VariableEntityReference> collectReadableVariables() {

    // Readable leaves of the variable menu, gathered for varRefresh.
    return varMenu.collectLeafs(VariableEntityReference.when(VariableEntityReference::isReadable), false);

  }

  private Node createPdRemoteControl(ProcessDataEntityReference reference) {

    // Every process data leaf gets a remote control; there is no readability check as on the
    // variable side.
    return processDataRemoteControlFactory.createInstance(reference).load();

  }

  private Node createPdLocalControl(ProcessDataEntityReference reference) {

    // No local slot means no local control; the cell then stays empty.
    if (!reference.isLocalSlotExist()) return null;

    // Passing pdEraseAll and pdSetAll lets the control act on every modified slot, not just its
    // own.
    ProcessDataLocalControl control = processDataLocalControlFactory.createInstance(reference, this::pdEraseAll, this::pdSetAll);

    control.isActiveProperty().bind(isPdActiveProperty());

    // The none-modified flag is true when the filtered list is empty; two-or-more turns true at
    // size 2. A single edit gives false for both.
    control.isNoneModifiedProperty().bind(Bindings.isEmpty(pdWithNotEmptyLocalSlots));

    control.isTwoOrMoreModifiedProperty().bind(Bindings.size(pdWithNotEmptyLocalSlots).greaterThanOrEqualTo(2));

    control.isAnyConverterExceptionProperty().bind(Bindings.isNotEmpty(pdWithLocalSlotsConverterExceptions));

    return control.load();

  }

  private Node createVarRemoteControl(VariableEntityReference reference) {

    if (!reference.isReadable()) return null;

    // lookupIsduException lets the control turn ISDU errors into display text.
    VariableRemoteControl control = variableRemoteControlFactory.createInstance(reference, this::lookupIsduException);

    control.isActiveProperty().bind(isActiveProperty());

    return control.load();

  }

  private Node createVarLocalControl(VariableEntityReference reference) {

    if (!reference.isLocalSlotExist()) return null;

    // The visitor picks the control by reference kind. Plain variable references get a
    // VariableLocalControl bound to the bulk callbacks and tracking lists; button references get a
    // VariableButtonControl that receives neither.
    AbstractComponent control = reference.accept(new VariableEntityReference.Visitor<AbstractComponent>() {

      @Override
      public AbstractComponent visit(VariableEntityReference reference) {

        // Erase-all and write-all are handed over as callbacks, so any local control can trigger
        // them for all edited variables.
        VariableLocalControl control = variableLocalControlFactory.createInstance(reference, isBlockParameterSupport,
            isDataStorageSupport, () -> varEraseAll(), () -> varWriteAll(), UserRoleMenuPane.this::lookupIsduException);

        control.isActiveProperty().bind(UserRoleMenuPane.this.isActiveProperty());

        // No none-modified binding is set here, unlike the process data local control.
        control.isTwoOrMoreModifiedProperty().bind(Bindings.size(UserRoleMenuPane.this.varWithNotEmptyLocalSlots)
            .greaterThanOrEqualTo(2));

        control.isAnyConverterExceptionProperty().bind(Bindings.isNotEmpty(UserRoleMenuPane.this.varWithLocalSlotsConverterExceptions));

        return control;

      }

      @Override
      public AbstractComponent visit(ButtonVariableEntityReference reference) {

        VariableButtonControl control = variableButtonControlFactory.createInstance(reference, isDataStorageSupport,
            UserRoleMenuPane.this::lookupIsduException);

        control.isActiveProperty().bind(UserRoleMenuPane.this.isActiveProperty());

        return control;

      }

    });

    // load builds the node of whichever control the visitor returned.
    return control.load();

  }

  private void onColumnWidthChanged(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {

    // Alignment is posted with runLater, so it runs after the current width change has been
    // handled.
    Platform.runLater(() -> arrangeColumnWidths(observable));

  }

  /**
   * Pre-order walk: the given item is always emitted, then each child passing the predicate is
   * walked recursively. A child that fails the predicate is neither emitted nor descended into.
   */
  private <T> Stream<TreeItem<T>> flatten(TreeItem<T> parent, Predicate<? super TreeItem<T>> predicate) {

    return Stream.concat(Stream.of(parent), parent.getChildren().stream().filter(predicate).flatMap(it -> flatten(it, predicate)));

  }

  /**
   * The branch depends on which table's column changed; the widths of the other table are moved to
   * match it.
   */
  private void arrangeColumnWidths(ObservableValue<? extends Number> changed) {

    // guards against re-entry, since resizing fires further width change events
    if (isColumnWidthsAlignment.getAndSet(true)) return;

    // resizeColumn takes a delta, so the column of the other view is moved to the width of its
    // counterpart whose width changed. Example: pd 200 and var 180 after a pd change give +20,
    // which makes the var column 200. Only the parameter and remote columns are aligned.
    if (changed == varParameterColumn.widthProperty() || changed == varRemoteColumn.widthProperty()) {

      // A variable column changed, so both process data columns follow its width.
      pdView.resizeColumn(pdParameterColumn, varParameterColumn.getWidth() - pdParameterColumn.getWidth());

      pdView.resizeColumn(pdRemoteColumn, varRemoteColumn.getWidth() - pdRemoteColumn.getWidth());

    } else {

      // Any other source, meaning a process data column, makes the variable columns follow.
      varView.resizeColumn(varParameterColumn, pdParameterColumn.getWidth() - varParameterColumn.getWidth());

      varView.resizeColumn(varRemoteColumn, pdRemoteColumn.getWidth() - varRemoteColumn.getWidth());

    }

    // Cleared so the next width change can align again.
    isColumnWidthsAlignment.set(false);

  }

  // *****************************************************************************************************************
  // Bulk actions
  // *****************************************************************************************************************

  private void pdEraseAll() {

    // Slots are gathered into their own list before clearing, since clearing a slot can drop its
    // reference from the filtered list that is being streamed.
    List<ValueSlot> slots = pdWithNotEmptyLocalSlots.stream()
        .map(ProcessDataEntityReference::getLocalSlot)
        .map(Optional::get)
        .collect(Collectors.toList());

    slots.forEach(DataItem.Mixin::clear);

  }

  private void pdSetAll() {

    // A snapshot, because clearing slots inside the loop changes pdWithNotEmptyLocalSlots.
    List<ProcessDataEntityReference> refs = new ArrayList<>(pdWithNotEmptyLocalSlots);

    // References are grouped by process data root, so edits to two subindexes of the same root,
    // say 1 and 3, lead to one send with both applied.
    Map<ProcessDataEntity, List<ProcessDataEntityReference>> groups = refs.stream()
        .collect(Collectors.groupingBy(ProcessDataEntity.Mixin::getProcessDataRoot));

    for (Map.Entry<ProcessDataEntity, List<ProcessDataEntityReference>> entry: groups.entrySet()) {

      // The root's data item is obtained through takeCopy and then overwritten, subindex by
      // subindex, with the local bytes.
      DataItem item = entry.getKey().getDataItem().takeCopy();

      for (ProcessDataEntityReference ref: entry.getValue()) {

        ValueSlot slot = ref.getLocalSlot().get();

        // Each local slot is emptied once its bytes are in the item, before the send, which runs
        // asynchronously.
        item.setBytes(ref.getSubindex(), slot.getBytes());

        slot.clear();

      }

      // One send per root, carrying the composite bytes of all its subindexes.
      setProcessDataAsync(item.getCompositeBytes());

    }

  }

  private void varRefresh() {

    // An inactive pane does not read.
    if (!isActive()) return;

    // Readable values are first marked irrelevant, then their distinct ISDU indexes are queued for
    // one read each. Example: references with indexes 64, 64 and 65 queue [64, 65].
    varReadableEntityReferences.get().forEach(DataItem.Mixin::irrelevant);

    addIndexesToReadOnce(varReadableEntityReferences.get().stream()
        .mapToInt(VariableEntity.Mixin::getVariableIsduIndex)
        .distinct().toArray());

  }

  private void varEraseAll() {

    // Collected before clearing for the same reason as in pdEraseAll.
    List<ValueSlot> slots = varWithNotEmptyLocalSlots.stream()
        .map(VariableEntityReference::getLocalSlot)
        .map(Optional::get)
        .collect(Collectors.toList());

    slots.forEach(DataItem.Mixin::clear);

  }

  private void varWriteAll() {

    // A snapshot, because writes and their responses change the filtered list.
    List<VariableEntityReference> refs = new ArrayList<>(varWithNotEmptyLocalSlots);

    // Grouping by root variable yields one write per ISDU index, holding every edited subindex of
    // that root.
    Map<VariableEntity, List<VariableEntityReference>> groups = refs.stream()
        .collect(Collectors.groupingBy(VariableEntity.Mixin::getVariableRoot));

    Map<VariableEntity, byte[]> bytes = new HashMap<>(groups.size());

    for (Map.Entry<VariableEntity, List<VariableEntityReference>> entry: groups.entrySet()) {

      // For each root, edited subindexes are laid over its data item and the composite bytes are
      // stored for the write.
      DataItem item = entry.getKey().getDataItem().takeCopy();

      for (VariableEntityReference ref: entry.getValue()) {

        item.setBytes(ref.getVariableIsduSubindex(), ref.getLocalSlot().get().getBytes());

      }

      bytes.put(entry.getKey(), item.getCompositeBytes());

    }

    // When inactive, nothing is sent. Each remote slot takes its local bytes as irrelevant bytes,
    // and the local slot is emptied.
    if (!isActive()) {

      for (Map.Entry<VariableEntity, byte[]> entry: bytes.entrySet()) {

        for (VariableEntityReference ref: groups.get(entry.getKey())) {

          ref.getRemoteSlot().setIrrelevantBytes(ref.getLocalSlot().get().getBytes());

          ref.getLocalSlot().get().setValue("");

        }

      }

      return;

    }

    // Without block support, each root is written on its own after its references' old ISDU errors
    // are cleared. Its response goes only to that root's references.
    if (!isBlockParameterSupport) {

      for (Map.Entry<VariableEntity, byte[]> entry: bytes.entrySet()) {

        for (VariableEntityReference ref: groups.get(entry.getKey())) {

          ref.getLocalSlot().get().clearIsduException();

        }

        writeSingleParameterAsync(
            entry.getKey().getIsduIndex(),
            entry.getValue(),
            isDataStorageSupport,
            (idx, ex) -> varWriteAllResponse(idx, ex, groups.get(entry.getKey())));

      }

      return;

    }

    // With block support, all roots go in one call as pairs of ISDU index and bytes, and the
    // response handler gets every edited reference.
    Iterable<Pair<Integer, byte[]>> params = bytes.entrySet().stream()
        .map(entry -> new Pair<>(entry.getKey().getIsduIndex(), entry.getValue()))
        .collect(Collectors.toList());

    for (VariableEntityReference ref: refs) {

      ref.getLocalSlot().get().clearIsduException();

    }

    writeBlockParametersAsync(
        params,
        isDataStorageSupport,
        (idx, ex) -> varWriteAllResponse(idx, ex, refs));

  }

  private void varWriteAllResponse(int idx, IsduException ex, Iterable<VariableEntityReference> references) {

    for (VariableEntityReference ref : references) {

      // An index of -1 applies the result to all given references; any other index only to those
      // whose variable ISDU index matches. Example: idx 64 touches only references at index 64.
      if (idx != -1 && !Objects.equals(idx, ref.getVariableIsduIndex())) continue;

      ValueSlot slot = ref.getLocalSlot().get();

      // Success empties the local slot. Failure keeps the edited value and attaches the exception
      // for display.
      if (Objects.isNull(ex)) {

        slot.setValue("");

        continue;

      }

      slot.setIsduException(ex);

    }

  }

  // *****************************************************************************************************************
  // Factory
  // *****************************************************************************************************************

  public static class Factory extends AbstractFactory {

    /**
     * These injected fields are read by the pane's constructor; the pane itself receives them only
     * from here.
     */
    @Inject
    CommunicationAgent communicationAgent;

    @Inject
    ProcessDataRemoteControl.Factory processDataRemoteControlFactory;

    @Inject
    ProcessDataLocalControl.Factory processDataLocalControlFactory;

    @Inject
    VariableRemoteControl.Factory variableRemoteControlFactory;

    @Inject
    VariableLocalControl.Factory variableLocalControlFactory;

    @Inject
    VariableButtonControl.Factory variableButtonControlFactory;

    /**
     * The pane is abstract, so an anonymous subclass is built that answers lookupIsduException
     * with the given function. Each ISDU error is mapped to a title and an optional detail for the
     * controls.
     */
    public UserRoleMenuPane createInstance(boolean isBlockParameterSupport, boolean isDataStorageSupport, MenuContainer<Pair<VariableEntity, String>,
        ProcessDataEntityReference> pdMenu, MenuContainer<Pair<VariableEntity, String>, VariableEntityReference> varMenu,
        Function<? super IsduException, Pair<String, Optional<String>>> lookupIsduException) {

      return new UserRoleMenuPane(this, isBlockParameterSupport, isDataStorageSupport, pdMenu, varMenu) {

        @Override
        public Pair<String, Optional<String>> lookupIsduException(IsduException e) {

          return lookupIsduException.apply(e);

        }

      };

    }

  }

}
