/*
 * Turns an IODD XML file into a DeviceEntity, and collects a plain-text warning for each part it
 * cannot use. The static read method parses and checks the file, loads the built-in standard
 * definitions, and runs one IoddReader instance through the private read(Element, Version). That
 * method fills the instance maps in a fixed order: texts, datatypes, variables, then menus. Each
 * later step looks up what the earlier ones stored. Problems inside one variable, process data
 * entry, event, error type or menu become warnings. Any other runtime failure is turned into an
 * IOException that marks the whole file invalid.
 */
package de.dordarix.format;

import de.dordarix.domain.DeviceEntity;
import de.dordarix.domain.ProcessDataEntity;
import de.dordarix.domain.VariableEntity;
import de.dordarix.domain.VariantEntity;
import de.dordarix.domain.VendorEntity;
import de.dordarix.domain.converter.ConverterException;
import de.dordarix.domain.data.DataItem;
import de.dordarix.domain.data.RecordItem;
import de.dordarix.domain.datatype.BooleanDatatype;
import de.dordarix.domain.datatype.NumericDatatype;
import de.dordarix.domain.datatype.OctetStringDatatype;
import de.dordarix.domain.datatype.StringDatatype;
import de.dordarix.domain.menu.MenuContainer;
import de.dordarix.domain.menu.MenuLeaf;
import de.dordarix.domain.menu.MenuNode;
import de.dordarix.domain.reference.ButtonVariableEntityReference;
import de.dordarix.domain.reference.ProcessDataEntityReference;
import de.dordarix.domain.reference.VariableEntityReference;
import de.dordarix.domain.value.ValueConverter;
import de.dordarix.iolink.Profile;
import de.dordarix.iolink.Version;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import javafx.util.Pair;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads an IODD 1.1 or 1.0.1 file into a {@link DeviceEntity}. Standard variables, events and error
 * types that the IODD refers to (StdVariableRef, StdEventRef, StdErrorTypeRef) come from the
 * built-in {@code iolink-std.xml}. Whatever cannot be used becomes a warning.
 */
public final class IoddReader {

    /**
     * Root namespace of a 1.1 IODD; read maps it to Version.V11.
     */
    private static final String NS_V11 = "http://www.io-link.com/IODD/2010/10";
    /**
     * Root namespace of a 1.0.1 IODD; read maps it to Version.V10.
     */
    private static final String NS_V101 = "http://www.io-link.com/IODD/2009/11";

    /**
     * Position i in ROLE_MENU_SETS, ROLE_TITLES and DeviceEntity.UserRole.values() describes the
     * same role, so these three must stay aligned and in the same order.
     */
    private static final String[] ROLE_MENU_SETS = { "ObserverRoleMenuSet", "MaintenanceRoleMenuSet", "SpecialistRoleMenuSet" };
    /**
     * Each pair holds the child element of a role menu set and the title to use when the
     * referenced menu has no name of its own.
     */
    private static final String[][] ROLE_MENUS = { { "IdentificationMenu", "Identification" },
        { "ParameterMenu", "Parameter" }, { "ObservationMenu", "Observation" }, { "DiagnosisMenu", "Diagnosis" } };
    private static final String[] ROLE_TITLES = { "Observer", "Maintenance", "Specialist" };

    /**
     * Filled while reading; the static read returns it as an array.
     */
    private final List<String> warnings = new ArrayList<>();
    /**
     * Text id to text value, taken from PrimaryLanguage only; if an id repeats, the last one wins.
     */
    private final Map<String, String> texts = new HashMap<>();
    private final Map<String, Element> datatypes = new HashMap<>();
    /**
     * Menu id to Menu element; menu() resolves MenuRef and role references through this map.
     */
    private final Map<String, Element> menus = new HashMap<>();
    /**
     * Variable id to entity. It is filled only after all variables are built, so menus and
     * conditions can find them.
     */
    private final Map<String, VariableEntity> variables = new HashMap<>();
    /**
     * Root of the built-in standard definitions, searched for the StdVariableRef, StdEventRef and
     * StdErrorTypeRef entries.
     */
    private final Element std;

    private IoddReader(Element std) {
        this.std = std;
    }

    /**
     * @return the device and the warnings (plain text).
     * @throws IOException "i18n|format.iodd.invalid|name" for a file that is not an IODD, or a read
     *                     error.
     */
    public static Pair<DeviceEntity, String[]> read(Path ioddXml) throws IOException {
        // Only the file name goes into the i18n error key, not the full path.
        final String name = String.valueOf(ioddXml.getFileName());
        final Element root;
        try {
            // Parsing from the URI lets the parser open the file itself; read errors stay
            // IOExceptions, while parser errors are wrapped as an invalid file.
            root = parse(new InputSource(ioddXml.toUri().toString()));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(String.format("i18n|format.iodd.invalid|%s", name), e);
        }
        final String ns = Objects.toString(root.getNamespaceURI(), "");
        // The root must be IODevice in one of the two supported namespaces; any other XML is
        // rejected before the rest is read.
        if (!"IODevice".equals(root.getLocalName()) || !(ns.equals(NS_V11) || ns.equals(NS_V101))) {
            throw new IOException(String.format("i18n|format.iodd.invalid|%s", name));
        }
        final Element std;
        // The standard definitions ship with the class, so failing to load them is a program error
        // (IllegalStateException), not a problem with the user's file.
        try (InputStream in = IoddReader.class.getResourceAsStream("iolink-std.xml")) {
            std = parse(new InputSource(in));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        final IoddReader reader = new IoddReader(std);
        try {
            // Runtime failures here, such as a number or date that cannot be parsed or a required
            // element that is missing, are rethrown as an invalid-file IOException.
            final DeviceEntity entity = reader.read(root, ns.equals(NS_V11) ? Version.V11 : Version.V10);
            return new Pair<>(entity, reader.warnings.toArray(new String[0]));
        } catch (RuntimeException e) {
            throw new IOException(String.format("i18n|format.iodd.invalid|%s", name), e);
        }
    }

    private static Element parse(InputSource source) throws Exception {
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, getLocalName and getNamespaceURI return null, and every
        // child lookup and the root check would fail.
        factory.setNamespaceAware(true);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        return factory.newDocumentBuilder().parse(source).getDocumentElement();
    }

    private DeviceEntity read(Element root, Version version) {
        // Texts are collected first, because every later name, description and vendor text is
        // resolved through the texts map.
        for (Element lang : children(child(root, "ExternalTextCollection"), "PrimaryLanguage")) {
            children(lang, "Text").forEach(it -> texts.put(it.getAttribute("id"), it.getAttribute("value")));
        }
        final Element body = child(root, "ProfileBody");
        final Element identity = child(body, "DeviceIdentity");
        final Element function = child(body, "DeviceFunction");

        // vendorId must be a number; an absent VendorLogo, or one without a name, gives a null
        // logo path.
        final VendorEntity vendor = new VendorEntity(Integer.parseInt(identity.getAttribute("vendorId")),
            attr(identity, "vendorName"), text(identity, "VendorText"), text(identity, "VendorUrl"),
            Optional.ofNullable(attr(child(identity, "VendorLogo"), "name")).map(Path::of).orElse(null));
        final DeviceEntity device = new DeviceEntity(version, vendor, Integer.parseInt(identity.getAttribute("deviceId")));
        final Element doc = child(root, "DocumentInfo");
        device.setDocument(doc.getAttribute("version"), LocalDate.parse(doc.getAttribute("releaseDate")),
            Objects.toString(attr(doc, "copyright"), ""));
        device.setNames(text(identity, "DeviceName"), text(identity, "DeviceFamily"));

        final Element features = child(function, "Features");
        final Set<Profile> profiles = EnumSet.noneOf(Profile.class);
        // Trim first so leading blanks produce no empty token. An absent attribute becomes one
        // empty token, which the next check skips. Values that Profile does not know become
        // warnings instead of errors.
        for (String value : Objects.toString(attr(features, "profileCharacteristic"), "").trim().split("\\s+")) {
            if (!value.isEmpty()) {
                Profile.forValue(Integer.parseInt(value)).ifPresentOrElse(profiles::add,
                    () -> warnings.add("Unknown profile characteristic " + value));
            }
        }
        device.setFeatures("true".equals(attr(features, "blockParameter")), "true".equals(attr(features, "dataStorage")), profiles);

        final Element physical = child(child(child(root, "CommNetworkProfile"), "TransportLayers"), "PhysicalLayer");
        // The bitrate attribute has to match a Baudrate constant name exactly, or null is passed.
        // A missing minCycleTime counts as 0.
        device.setPhysicalLayer(Arrays.stream(DeviceEntity.Baudrate.values()).filter(it -> it.name().equals(attr(physical, "bitrate")))
                .findFirst().orElse(null),
            Integer.parseInt(Objects.toString(attr(physical, "minCycleTime"), "0")), "true".equals(attr(physical, "sioSupported")));

        for (Element variant : children(child(identity, "DeviceVariantCollection"), "DeviceVariant")) {
            final String productId = variant.getAttribute("productId");
            // Each variant gets the first Connection of the physical layer that applies to its
            // productId.
            device.addVariant(new VariantEntity(productId, text(variant, "Name"), text(variant, "Description"),
                path(variant, "deviceSymbol"), path(variant, "deviceIcon"), connection(physical, productId)));
        }

        // Datatypes must be registered before any variable or process data entry, because
        // datatype() resolves DatatypeRef through this map.
        children(child(function, "DatatypeCollection"), "Datatype").forEach(it -> datatypes.put(it.getAttribute("id"), it));
        // A null name returns every child element, so Variable and StdVariableRef keep their
        // document order. Other element names are ignored.
        for (Element var : children(child(function, "VariableCollection"), null)) {
            try {
                if ("Variable".equals(var.getLocalName())) {
                    device.addVariable(variable(var, null));
                } else if ("StdVariableRef".equals(var.getLocalName())) {
                    final Element def = stdElement("Variable", "id", var.getAttribute("id"));
                    if (def == null) {
                        warnings.add("Unknown standard variable " + var.getAttribute("id"));
                    } else {
                        // The StdVariableRef's fixedLengthRestriction overrides the standard
                        // definition's string length or array count.
                        device.addVariable(variable(def, attr(var, "fixedLengthRestriction")));
                    }
                }
            } catch (IllegalArgumentException e) {
                warnings.add(e.getMessage());
            }
        }
        // From here on, variables holds every variable that was added, including standard ones,
        // keyed by id.
        device.getVariables().forEach(it -> variables.put(it.getId(), it));

        final List<MenuNode<Pair<VariableEntity, String>, ProcessDataEntityReference>> pdNodes = new ArrayList<>();
        for (Element pd : children(child(function, "ProcessDataCollection"), "ProcessData")) {
            // One Condition per ProcessData element is shared by all of its In and Out children.
            final MenuNode.Condition<Pair<VariableEntity, String>> condition = condition(child(pd, "Condition"));
            for (Element dir : children(pd, null)) {
                // This picks the ProcessDataIn and ProcessDataOut children and skips Condition and
                // any other child.
                if (dir.getLocalName().startsWith("ProcessData")) {
                    try {
                        pdNodes.add(processData(device, dir, condition));
                    } catch (IllegalArgumentException e) {
                        warnings.add(e.getMessage());
                    }
                }
            }
        }
        // The process data menu is only set when at least one entry could be read.
        if (!pdNodes.isEmpty()) {
            device.setProcessDataMenu(new MenuContainer<>("Process data", null, pdNodes));
        }

        for (Element event : children(child(function, "EventCollection"), null)) {
            // Standard events are looked up by code in the built-in file; own events are taken as
            // they are.
            final Element def = "StdEventRef".equals(event.getLocalName())
                ? stdElement("Event", "code", event.getAttribute("code")) : event;
            if (def == null) {
                warnings.add("Unknown standard event " + event.getAttribute("code"));
            } else {
                device.addEvent(Integer.parseInt(def.getAttribute("code")), name(def), description(def));
            }
        }
        for (Element error : children(child(function, "ErrorTypeCollection"), null)) {
            // Only own error types carry a code attribute; a StdErrorTypeRef without one is
            // matched with code 128.
            final String code = Optional.ofNullable(attr(error, "code")).orElse("128");
            final Element def = "StdErrorTypeRef".equals(error.getLocalName())
                ? children(std, "ErrorType").stream().filter(it -> it.getAttribute("code").equals(code)
                    && it.getAttribute("additionalCode").equals(error.getAttribute("additionalCode"))).findFirst().orElse(null)
                : error;
            if (def == null) {
                warnings.add("Unknown standard error type " + code + "/" + error.getAttribute("additionalCode"));
            } else {
                // The code goes into the high byte and the additionalCode into the low byte.
                // Example: code 128 and additionalCode 17 give 128 << 8 | 17 = 32785.
                device.addError(Integer.parseInt(code) << 8 | Integer.parseInt(def.getAttribute("additionalCode")),
                    name(def), description(def));
            }
        }

        final Element ui = child(function, "UserInterface");
        // All menus are registered before any role menu set is walked, since menus refer to each
        // other by id.
        children(child(ui, "MenuCollection"), "Menu").forEach(it -> menus.put(it.getAttribute("id"), it));
        for (int i = 0; i < ROLE_MENU_SETS.length; i++) {
            final Element set = child(ui, ROLE_MENU_SETS[i]);
            // A role whose menu set is absent keeps whatever DeviceEntity holds by default; no
            // empty container is set for it.
            if (set == null) {
                continue;
            }
            final List<MenuNode<Pair<VariableEntity, String>, VariableEntityReference>> nodes = new ArrayList<>();
            for (String[] menu : ROLE_MENUS) {
                final Element ref = child(set, menu[0]);
                if (ref != null) {
                    // Each top-level menu starts with a fresh visiting set, so cycle detection
                    // applies to one reference path at a time.
                    menu(ref.getAttribute("menuId"), menu[1], null, new HashSet<>()).ifPresent(nodes::add);
                }
            }
            device.setUserRoleMenu(DeviceEntity.UserRole.values()[i], new MenuContainer<>(ROLE_TITLES[i], null, nodes));
        }
        return device;
    }

    /* variant connections */

    private VariantEntity.Connection connection(Element physical, String productId) {
        // A Connection without ProductRef applies to every variant, and the first one that applies
        // is returned. When none applies, the variant has no connection (null).
        for (Element con : children(physical, "Connection")) {
            final List<Element> refs = children(con, "ProductRef");
            if (!refs.isEmpty() && refs.stream().noneMatch(it -> productId.equals(it.getAttribute("productId")))) {
                continue;
            }
            final String type = type(con);
            final List<VariantEntity.Wire> wires = new ArrayList<>();
            // Wires are numbered 1 to 5 and absent ones are skipped. The color must match a
            // Wire.Color name exactly, or valueOf throws and the whole file counts as invalid.
            for (int n = 1; n <= 5; n++) {
                final Element wire = child(con, "Wire" + n);
                if (wire != null) {
                    wires.add(new VariantEntity.Wire(n, VariantEntity.Wire.Color.valueOf(wire.getAttribute("color")),
                        wireFunction(n, Objects.toString(attr(wire, "function"), "Standard")), text(wire, "Description")));
                }
            }
            // The type is matched by its prefix, in this order; anything that is not Cable, M12,
            // M8 or M5 becomes OTHER.
            return new VariantEntity.Connection(type.startsWith("Cable") ? VariantEntity.Connection.Type.CABLE
                : type.startsWith("M12") ? VariantEntity.Connection.Type.M12 : type.startsWith("M8") ? VariantEntity.Connection.Type.M8
                : type.startsWith("M5") ? VariantEntity.Connection.Type.M5 : VariantEntity.Connection.Type.OTHER,
                text(con, "Description"), path(con, "connectionSymbol"), wires);
        }
        return null;
    }

    /**
     * A "Standard" wire gets its function from its number (1 L+, 3 L-, 4 C/Q, 5 NC). Wire 2 and
     * unknown function names map to OTHER.
     */
    private static VariantEntity.Wire.Function wireFunction(int number, String function) {
        switch (function) {
        case "Standard":
            return number == 1 ? VariantEntity.Wire.Function.L_PLUS : number == 3 ? VariantEntity.Wire.Function.L_MINUS
                : number == 4 ? VariantEntity.Wire.Function.C_Q : number == 5 ? VariantEntity.Wire.Function.NC
                : VariantEntity.Wire.Function.OTHER;
        case "L+":
            return VariantEntity.Wire.Function.L_PLUS;
        case "L-":
            return VariantEntity.Wire.Function.L_MINUS;
        case "NC":
            return VariantEntity.Wire.Function.NC;
        case "P24":
            return VariantEntity.Wire.Function.P24;
        case "N24":
            return VariantEntity.Wire.Function.N24;
        default:
            return VariantEntity.Wire.Function.OTHER;
        }
    }

    /* variables and process data */

    /**
     * A datatype's layout: the converter of the whole, the record layout and its items.
     */
    private static final class Layout {
        /**
         * Converter of the whole value: an octet string for records and arrays, otherwise the
         * simple type's converter.
         */
        ValueConverter converter;
        /**
         * Bit layout of the whole value; for simple types it has no subitems.
         */
        RecordItem item;
        /**
         * One entry per record item or array element, with its subindex, texts and converter.
         */
        final List<Item> items = new ArrayList<>();
    }

    private record Item(int subindex, String name, String description, ValueConverter converter) {
    }

    /**
     * Builds a variable from its Variable element or standard definition. restriction is non-null
     * only for a StdVariableRef, and it then replaces the fixed length or count.
     */
    private VariableEntity variable(Element var, String restriction) {
        final String id = var.getAttribute("id");
        final Layout layout = layout(id, datatype(var, id), restriction, name(var));
        final Set<VariableEntity.Attributes> attributes = EnumSet.noneOf(VariableEntity.Attributes.class);
        final String access = var.getAttribute("accessRights");
        // Substring tests give "ro" READABLE, "wo" WRITEABLE, and "rw" both of these plus
        // READWRITEABLE.
        if (access.contains("r")) {
            attributes.add(VariableEntity.Attributes.READABLE);
        }
        if (access.contains("w")) {
            attributes.add(VariableEntity.Attributes.WRITEABLE);
        }
        if (access.equals("rw")) {
            attributes.add(VariableEntity.Attributes.READWRITEABLE);
        }
        if ("true".equals(attr(var, "dynamic"))) {
            attributes.add(VariableEntity.Attributes.DYNAMIC);
        }
        if ("true".equals(attr(var, "modifiesOtherVariables"))) {
            attributes.add(VariableEntity.Attributes.MODIFIES_OTHER);
        }
        final VariableEntity entity = new VariableEntity(id, Integer.parseInt(var.getAttribute("index")), attributes,
            name(var), description(var), layout.converter, layout.item);
        // Subitems are added after the entity exists, in record or array order.
        layout.items.forEach(it -> entity.addSubitem(it.subindex(), it.name(), it.description(), it.converter()));
        return entity;
    }

    private MenuNode<Pair<VariableEntity, String>, ProcessDataEntityReference> processData(DeviceEntity device, Element dir,
            MenuNode.Condition<Pair<VariableEntity, String>> condition) {
        final String id = dir.getAttribute("id");
        final Layout layout = layout(id, datatype(dir, id), null, name(dir));
        // A direction element whose name ends in "In" is input data; every other one is output.
        final ProcessDataEntity entity = new ProcessDataEntity(id, dir.getLocalName().endsWith("In")
            ? ProcessDataEntity.Type.IN : ProcessDataEntity.Type.OUT, name(dir), layout.converter, layout.item);
        device.addProcessData(entity);
        final List<MenuLeaf<Pair<VariableEntity, String>, ProcessDataEntityReference>> leafs = new ArrayList<>();
        // A value without subitems gets one leaf at subindex 0 for the whole value, so every
        // process data entry shows up in the menu.
        if (layout.items.isEmpty()) {
            leafs.add(new MenuLeaf<>(name(dir), new ProcessDataEntityReference(entity, 0, description(dir), layout.converter)));
        }
        for (Item it : layout.items) {
            entity.addSubitem(it.subindex(), it.converter());
            leafs.add(new MenuLeaf<>(it.name(), new ProcessDataEntityReference(entity, it.subindex(), it.description(), it.converter())));
        }
        return new MenuContainer<>(name(dir), condition, leafs);
    }

    /**
     * An inline Datatype child takes precedence over a DatatypeRef. Both a missing reference and
     * an unknown datatypeId throw IllegalArgumentException, which the callers' loops turn into
     * warnings.
     */
    private Element datatype(Element owner, String id) {
        final Element dt = child(owner, "Datatype");
        if (dt != null) {
            return dt;
        }
        final Element ref = Optional.ofNullable(child(owner, "DatatypeRef"))
            .orElseThrow(() -> new IllegalArgumentException(id + ": no datatype"));
        return Optional.ofNullable(datatypes.get(ref.getAttribute("datatypeId")))
            .orElseThrow(() -> new IllegalArgumentException(id + ": unknown datatype " + ref.getAttribute("datatypeId")));
    }

    private Layout layout(String id, Element dt, String restriction, String name) {
        final Layout layout = new Layout();
        final String type = type(dt);
        final List<DataItem> items = new ArrayList<>();
        if (type.equals("RecordT")) {
            for (Element item : children(dt, "RecordItem")) {
                // A record item has either an inline SimpleDatatype or a DatatypeRef into the
                // datatype collection.
                final Element simple = Optional.ofNullable(child(item, "SimpleDatatype")).orElseGet(() -> datatype(item, id));
                final int subindex = Integer.parseInt(item.getAttribute("subindex"));
                // Record items keep their own bitOffset from the file; only their length is worked
                // out here.
                items.add(new DataItem(subindex, Integer.parseInt(item.getAttribute("bitOffset")), bits(id, simple, null)));
                layout.items.add(new Item(subindex, name(item), description(item), simple(id, simple, null)));
            }
        } else if (type.equals("ArrayT")) {
            final Element simple = Optional.ofNullable(child(dt, "SimpleDatatype")).orElseGet(() -> datatype(dt, id));
            // For a StdVariableRef, the restriction replaces the array's count.
            final int count = Integer.parseInt(Optional.ofNullable(restriction).orElse(dt.getAttribute("count")));
            final int bits = bits(id, simple, null);
            for (int i = 1; i <= count; i++) {
                // Element 1 sits in the highest bits. For example, count 3 with 8-bit elements
                // gives offsets 16, 8 and 0.
                items.add(new DataItem(i, (count - i) * bits, bits));
                layout.items.add(new Item(i, name + " " + i, null, simple(id, simple, null)));
            }
        }
        if (!items.isEmpty()) {
            // For arrays, the total length is element length times count (3 × 8 = 24 bits in the
            // example). Records take their bitLength attribute.
            final int bits = type.equals("ArrayT") ? items.get(0).getBitLength() * items.size() : Integer.parseInt(dt.getAttribute("bitLength"));
            // Rounds up to whole bytes: 24 bits give 3 bytes and 12 bits give 2.
            layout.converter = new OctetStringDatatype((bits + 7) / 8);
            layout.item = new RecordItem(bits, items);
        } else {
            // Types other than RecordT and ArrayT, and records or arrays without items, fall
            // through to a simple converter and a layout with no subitems.
            layout.converter = simple(id, dt, restriction);
            layout.item = new RecordItem(bits(id, dt, restriction), List.of());
        }
        return layout;
    }

    private ValueConverter simple(String id, Element dt, String restriction) {
        final String type = type(dt);
        final Element range = child(dt, "ValueRange");
        // lowerValue and upperValue are read only when a ValueRange is present; otherwise min and
        // max stay null.
        final BigDecimal min = range == null ? null : new BigDecimal(range.getAttribute("lowerValue"));
        final BigDecimal max = range == null ? null : new BigDecimal(range.getAttribute("upperValue"));
        // LinkedHashMap keeps the SingleValue entries in document order.
        final Map<String, String> singles = new LinkedHashMap<>();
        children(dt, "SingleValue").forEach(it -> singles.put(it.getAttribute("value"), name(it)));
        switch (type) {
        case "BooleanT":
            return new BooleanDatatype();
        case "UIntegerT":
            return new NumericDatatype(NumericDatatype.Kind.UINTEGER, bits(id, dt, null), min, max, singles);
        case "IntegerT":
            return new NumericDatatype(NumericDatatype.Kind.INTEGER, bits(id, dt, null), min, max, singles);
        case "Float32T":
            return new NumericDatatype(NumericDatatype.Kind.FLOAT32, 32, min, max, singles);
        case "StringT":
            // The string length in bytes is the fixedLength, or the restriction, because bits
            // multiplies it by 8. Any encoding other than US-ASCII is treated as UTF-8.
            return new StringDatatype(bits(id, dt, restriction) / 8,
                "US-ASCII".equals(attr(dt, "encoding")) ? StringDatatype.Encoding.US_ASCII : StringDatatype.Encoding.UTF8);
        case "OctetStringT":
            return new OctetStringDatatype(bits(id, dt, restriction) / 8);
        default:
            throw new IllegalArgumentException(id + ": datatype " + type + " is not supported");
        }
    }

    /**
     * Gives the size in bits of a simple datatype. Strings and octet strings count 8 bits per byte
     * of fixedLength or restriction. For example, a restriction of "4" gives 32.
     */
    private int bits(String id, Element dt, String restriction) {
        switch (type(dt)) {
        case "BooleanT":
            return 1;
        case "Float32T":
            return 32;
        case "StringT":
        case "OctetStringT":
            return 8 * Integer.parseInt(Optional.ofNullable(restriction).orElse(dt.getAttribute("fixedLength")));
        case "UIntegerT":
        case "IntegerT":
            return Integer.parseInt(dt.getAttribute("bitLength"));
        default:
            throw new IllegalArgumentException(id + ": datatype " + type(dt) + " is not supported");
        }
    }

    /* menus */

    private Optional<MenuContainer<Pair<VariableEntity, String>, VariableEntityReference>> menu(String menuId, String title,
            MenuNode.Condition<Pair<VariableEntity, String>> condition, Set<String> visiting) {
        // A menu id that is already on the current path counts as recursive, and it is skipped
        // with a warning, just like an unknown id.
        final Element menu = menus.get(menuId);
        if (menu == null || !visiting.add(menuId)) {
            warnings.add("Unknown or recursive menu " + menuId);
            return Optional.empty();
        }
        final List<MenuNode<Pair<VariableEntity, String>, VariableEntityReference>> nodes = new ArrayList<>();
        for (Element ref : children(menu, null)) {
            final String name = ref.getLocalName();
            if (name.equals("MenuRef")) {
                // A nested menu gets its own condition and no fallback title, so it is titled only
                // by its own name.
                menu(ref.getAttribute("menuId"), null, condition(child(ref, "Condition")), visiting).ifPresent(nodes::add);
                continue;
            }
            // Only MenuRef, VariableRef and RecordItemRef produce nodes; other children, such as
            // Condition, are skipped.
            if (!name.equals("VariableRef") && !name.equals("RecordItemRef")) {
                continue;
            }
            final VariableEntity var = variables.get(ref.getAttribute("variableId"));
            if (var == null) {
                warnings.add("Unknown variable " + ref.getAttribute("variableId") + " in menu " + menuId);
                continue;
            }
            // accessRightRestriction "ro" makes the reference read-only; any other value, or none,
            // leaves it as is.
            final boolean isReadOnly = "ro".equals(attr(ref, "accessRightRestriction"));
            if (name.equals("RecordItemRef")) {
                // RecordItemRef points to one subitem. Subindex 0 resolves to the whole variable
                // (see subitem()).
                subitem(var, Integer.parseInt(ref.getAttribute("subindex"))).ifPresentOrElse(
                    sub -> nodes.add(new MenuLeaf<>(sub.getName().orElse(null), new VariableEntityReference(sub, isReadOnly))),
                    () -> warnings.add("Unknown record item " + var.getId() + "/" + ref.getAttribute("subindex")));
            } else if (!children(ref, "Button").isEmpty()) {
                // Each Button becomes its own leaf carrying the pre-converted bytes. If a button
                // value cannot be converted, only that button is dropped.
                for (Element button : children(ref, "Button")) {
                    try {
                        final byte[] bytes = var.getValueConverter().reconvert(button.getAttribute("buttonValue"));
                        final String desc = description(button);
                        // The leaf label is the button's description, falling back to the
                        // variable's name.
                        nodes.add(new MenuLeaf<>(Optional.ofNullable(desc).orElse(var.getName().orElse(null)),
                            new ButtonVariableEntityReference(var, bytes, desc)));
                    } catch (ConverterException e) {
                        warnings.add("Invalid button value " + button.getAttribute("buttonValue") + " of " + var.getId());
                    }
                }
            } else if (var.iterator().hasNext()) {
                final List<MenuNode<Pair<VariableEntity, String>, VariableEntityReference>> leafs = new ArrayList<>();
                var.forEach(sub -> leafs.add(new MenuLeaf<>(sub.getName().orElse(null), new VariableEntityReference(sub, isReadOnly))));
                nodes.add(new MenuContainer<>(var.getName().orElse(null), null, leafs));
            } else {
                nodes.add(new MenuLeaf<>(var.getName().orElse(null), new VariableEntityReference(var, isReadOnly)));
            }
        }
        // Removing the id after the walk lets the same menu appear under different branches; only
        // a reference back to an ancestor is blocked.
        visiting.remove(menuId);
        // The menu's own name wins over the title given by the caller.
        return Optional.of(new MenuContainer<>(Optional.ofNullable(name(menu)).orElse(title), condition, nodes));
    }

    /**
     * Returns null, meaning no condition, when the element is absent, when the variable or subitem
     * is unknown, or when the value cannot be converted; the last two cases also add a warning.
     */
    private MenuNode.Condition<Pair<VariableEntity, String>> condition(Element cond) {
        if (cond == null) {
            return null;
        }
        final VariableEntity var = variables.get(cond.getAttribute("variableId"));
        final Optional<VariableEntity> target = var == null ? Optional.empty()
            : subitem(var, Integer.parseInt(Optional.ofNullable(attr(cond, "subindex")).orElse("0")));
        if (target.isEmpty()) {
            warnings.add("Unknown condition variable " + cond.getAttribute("variableId"));
            return null;
        }
        try {
            // The expected value is converted once, here; the test then compares the target's
            // current bytes with these bytes byte by byte.
            final byte[] expected = target.get().getValueConverter().reconvert(cond.getAttribute("value"));
            // The pair keeps the target and the raw value text. The target's bytes property is
            // passed along with the test.
            return new MenuNode.Condition<>(new Pair<>(target.get(), cond.getAttribute("value")),
                it -> Arrays.equals(it.getKey().getBytes(), expected), target.get().bytesProperty());
        } catch (ConverterException e) {
            warnings.add("Invalid condition value " + cond.getAttribute("value") + " of " + cond.getAttribute("variableId"));
            return null;
        }
    }

    /**
     * Subindex 0 means the variable itself. Otherwise the first subitem with that subindex is
     * returned, or empty if there is none.
     */
    private static Optional<VariableEntity> subitem(VariableEntity var, int subindex) {
        if (subindex == 0) {
            return Optional.of(var);
        }
        for (VariableEntity sub : var) {
            if (sub.getSubindex() == subindex) {
                return Optional.of(sub);
            }
        }
        return Optional.empty();
    }

    /* DOM helpers */

    private Element stdElement(String name, String attribute, String value) {
        // Returns the first standard definition whose attribute equals the value, or null when
        // there is none.
        return children(std, name).stream().filter(it -> it.getAttribute(attribute).equals(value)).findFirst().orElse(null);
    }

    /**
     * A null parent gives an empty list, so lookups on absent elements can be chained without null
     * checks. A null localName matches every child element.
     */
    private static List<Element> children(Element parent, String localName) {
        final List<Element> list = new ArrayList<>();
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static Element child(Element parent, String localName) {
        return children(parent, localName).stream().findFirst().orElse(null);
    }

    /**
     * Returns null for a missing attribute, where getAttribute would return an empty string, so
     * Optional and Objects.toString defaults can apply.
     */
    private static String attr(Element element, String name) {
        return element == null || !element.hasAttribute(name) ? null : element.getAttribute(name);
    }

    private static String type(Element element) {
        // Drops any namespace prefix from xsi:type. Without a colon, indexOf gives -1 and the
        // whole value is kept.
        final String type = Objects.toString(element.getAttributeNS(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "type"), "");
        return type.substring(type.indexOf(':') + 1);
    }

    private static Path path(Element element, String name) {
        return Optional.ofNullable(attr(element, name)).map(Path::of).orElse(null);
    }

    /**
     * @return the text of the child's textId, or null.
     */
    private String text(Element parent, String localName) {
        // Null when the child, its textId, or the text itself is missing.
        return Optional.ofNullable(attr(child(parent, localName), "textId")).map(texts::get).orElse(null);
    }

    /**
     * @return the name attribute (standard definitions) or the text of the Name child.
     */
    private String name(Element element) {
        // Standard definitions carry a name attribute; IODD elements refer to a text through a
        // Name child.
        return Optional.ofNullable(attr(element, "name")).orElseGet(() -> text(element, "Name"));
    }

    private String description(Element element) {
        // Works like name(): a description attribute first, otherwise the text of the Description
        // child.
        return Optional.ofNullable(attr(element, "description")).orElseGet(() -> text(element, "Description"));
    }
}
