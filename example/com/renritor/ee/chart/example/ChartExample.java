/*
 * Loads a CSV file into a result-set viewer model and hosts a registered presentation over it in
 * an SWT shell, with no OSGi framework running. open runs its steps in a fixed order. startPlugin
 * gives the activator proxy Bundle and BundleContext objects backed by the class path,
 * createPresentation finds the presentation class in plugin.xml through that bundle, and load
 * fills the viewer before the presentation is built into the shell. Each column's data kind comes
 * from the text of all its cells, so one cell that breaks the pattern makes the column STRING.
 * Dictionary files are read once, while F5 re-reads the main file and attaches the same dictionary
 * tables to a new table.
 */
package com.renritor.ee.chart.example;

import com.renritor.ee.chart.ui.resultset.internal.ChartUIActivator;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.data.DBDAttributeBinding;
import org.jkiss.dbeaver.model.impl.MemoryTable;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.ui.controls.resultset.IResultSetPresentation;
import org.jkiss.dbeaver.ui.controls.resultset.ResultSetViewer;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.w3c.dom.Element;

/**
 * Does the host application's part in one window: starts the plug-in, creates the presentation
 * registered under the given id, and shows a CSV file as its result set. F5 re-reads the file.
 * <p>
 * Usage: {@code <presentation id> <rows.csv> [<column>=<dictionary.csv> ...]}
 */
public class ChartExample {

    public static void main(String[] args) throws Exception {
        // With fewer than two arguments the usage line is printed and the process exits with
        // status 2 before any Display is created.
        if (args.length < 2) {
            System.err.println("Usage: <presentation id> <rows.csv> [<column>=<dictionary.csv> ...]");
            System.exit(2);
        }
        Display display = new Display();
        Shell shell = open(display, args);
        // Runs until closing the window disposes the shell, sleeping while no events are queued;
        // the Display is disposed only after that.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        display.dispose();
    }

    /** Opens the window that shows the presentation; closing it disposes the presentation. */
    public static Shell open(Display display, String... args) throws Exception {
        // This must come first: createPresentation reads plugin.xml through
        // ChartUIActivator.getDefault(), which is null until the activator has started.
        startPlugin();
        IResultSetPresentation presentation = createPresentation(args[0]);
        Path csv = Path.of(args[1]);
        // Arguments after the first two are column=dictionary specs; with exactly two arguments
        // the copied range is empty and so is the map.
        Map<String, MemoryTable> dictionaries = readDictionaries(Arrays.copyOfRange(args, 2, args.length));
        ResultSetViewer viewer = openResultSet(csv, dictionaries);

        Shell shell = new Shell(display);
        shell.setText(args[0] + " - " + csv.getFileName());
        shell.setLayout(new GridLayout(1, false));
        shell.setSize(900, 600);
        // Every refresh reuses the csv path and dictionary map captured here; only an IOException
        // is caught and printed, and any other exception from load or refreshData is not caught
        // here.
        Listener refresh = event -> {
            if (event.keyCode == SWT.F5) {
                try {
                    load(viewer, csv, dictionaries);
                    presentation.refreshData(true, false, false);
                } catch (IOException e) {
                    System.err.println("Can not re-read " + csv + ": " + e);
                }
            }
        };
        // A display filter sees F5 whichever widget has focus, also in other shells of this
        // display.
        display.addFilter(SWT.KeyDown, refresh);
        // Removing the filter on dispose stops later F5 presses from reloading into a presentation
        // that is already disposed.
        shell.addDisposeListener(e -> {
            display.removeFilter(SWT.KeyDown, refresh);
            presentation.dispose();
        });
        // Controls are created before the shell opens and data is pushed after it opens; the
        // viewer already holds the rows loaded by openResultSet.
        presentation.createPresentation(viewer, shell);
        shell.open();
        presentation.refreshData(true, false, false);
        return shell;
    }

    /** Starts the activator as the OSGi framework would, with a bundle serving the class path. */
    public static void startPlugin() throws Exception {
        // A second call in the same process, for example from several tests, leaves the running
        // activator as it is.
        if (ChartUIActivator.getDefault() != null) {
            return;
        }
        ClassLoader loader = ChartExample.class.getClassLoader();
        // A one-element holder lets the Bundle proxy return the context, which can only be created
        // after the bundle it refers to.
        BundleContext[] context = new BundleContext[1];
        // Bundle methods are answered from the class loader: getEntry resolves a path as a class
        // path resource and findEntries walks a folder; every other method gets null, or false or
        // the int 0 through proxy.
        Bundle bundle = proxy(Bundle.class, (method, args) -> switch (method) {
            case "getEntry" -> loader.getResource((String) args[0]);
            case "findEntries" -> findEntries(loader, (String) args[0]);
            case "getSymbolicName" -> "com.renritor.ee.chart";
            case "getBundleContext" -> context[0];
            default -> null;
        });
        // Only getBundle is answered, with the bundle above; other methods give null, false or 0.
        context[0] = proxy(BundleContext.class, (method, args) -> method.equals("getBundle") ? bundle : null);
        // start stores this instance as the one getDefault returns.
        new ChartUIActivator().start(context[0]);
    }

    /**
     * Callback for proxy: it gets the method name and arguments and returns the value, where null
     * means no answer.
     */
    private interface Answer {
        Object answer(String method, Object[] args) throws Exception;
    }

    /**
     * Wraps answer in a dynamic proxy that implements type. A null answer becomes false for a
     * boolean return and the int 0 for any other non-void primitive return, because returning null
     * where a primitive is expected throws NullPointerException; reference-typed methods keep
     * null.
     */
    private static <T> T proxy(Class<T> type, Answer answer) {
        return type.cast(Proxy.newProxyInstance(ChartExample.class.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Object result = answer.answer(method.getName(), args);
            if (result == null && method.getReturnType() == boolean.class) {
                return false;
            }
            return result == null && method.getReturnType().isPrimitive() && method.getReturnType() != void.class ? 0 : result;
        }));
    }

    /**
     * Each class path root that contains folder is walked recursively, and each regular file below
     * it is added as a file URL; only the folder argument is used. Path.of(root.toURI()) needs a
     * URI with an installed file system provider, such as a directory on the class path. The
     * result is an Enumeration, the type Bundle.findEntries returns.
     */
    private static Object findEntries(ClassLoader loader, String folder) throws Exception {
        List<URL> entries = new ArrayList<>();
        for (URL root : Collections.list(loader.getResources(folder))) {
            try (Stream<Path> files = Files.walk(Path.of(root.toURI()))) {
                for (Path file : files.filter(Files::isRegularFile).toList()) {
                    entries.add(file.toUri().toURL());
                }
            }
        }
        return Collections.enumeration(entries);
    }

    /** Instantiates the presentation that plugin.xml registers under the given id. */
    public static IResultSetPresentation createPresentation(String id) throws Exception {
        // getEntry resolves plugin.xml as a class path resource; if it is absent the URL is null
        // and toString throws NullPointerException.
        URL pluginXml = ChartUIActivator.getDefault().getBundle().getEntry("plugin.xml");
        var document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pluginXml.toString());
        var presentations = document.getElementsByTagName("presentation");
        // The first presentation element whose id attribute equals id wins; its class attribute is
        // loaded by name and built with its public no-argument constructor.
        for (int i = 0; i < presentations.getLength(); i++) {
            Element element = (Element) presentations.item(i);
            if (element.getAttribute("id").equals(id)) {
                return (IResultSetPresentation) Class.forName(element.getAttribute("class")).getConstructor().newInstance();
            }
        }
        // This is reached when no presentation element matches, including when plugin.xml has
        // none.
        throw new IllegalArgumentException("No presentation with id " + id + " in plugin.xml");
    }

    /** Reads each {@code column=dictionary.csv} argument into a dictionary table keyed by its first column. */
    public static Map<String, MemoryTable> readDictionaries(String... arguments) throws IOException {
        Map<String, MemoryTable> dictionaries = new HashMap<>();
        for (String argument : arguments) {
            // Limit 2 keeps any further '=' inside the path; an argument without '=' has no
            // parts[1] and throws ArrayIndexOutOfBoundsException.
            String[] parts = argument.split("=", 2);
            Path file = Path.of(parts[1]);
            List<String[]> lines = readCsv(file);
            // Rows after the header are typed with the same inference as the main file, so a
            // dictionary key column of whole numbers holds Long values, like a whole-number column
            // of the main file.
            List<Object[]> rows = new ArrayList<>(lines.subList(1, lines.size()).stream().map(line -> (Object[]) typedValues(lines, line)).toList());
            // The table name is the file name without a trailing .csv, e.g. cities.csv gives
            // cities; key size 1 makes the first column the key. A later argument for the same
            // column replaces the earlier one in the map.
            dictionaries.put(parts[0], new MemoryTable(file.getFileName().toString().replaceFirst("\\.csv$", ""), List.of(lines.getFirst()), rows, 1));
        }
        return dictionaries;
    }

    /** A result set whose data container is the file: name = file name, full id = path. */
    public static ResultSetViewer openResultSet(Path csv, Map<String, MemoryTable> dictionaries) throws IOException {
        // The model is filled before the viewer is returned, so a presentation created on it sees
        // rows at once.
        ResultSetViewer viewer = new ResultSetViewer(fileContainer(csv));
        load(viewer, csv, dictionaries);
        return viewer;
    }

    public static DBSDataContainer fileContainer(Path file) {
        String name = file.getFileName().toString();
        String fullId = file.toAbsolutePath().toString();
        return new DBSDataContainer() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public String getFullyQualifiedName(DBPEvaluationContext context) {
                return fullId;
            }
        };
    }

    /** (Re)reads the file into the viewer's model: header = column names, data kinds from the values. */
    public static void load(ResultSetViewer viewer, Path csv, Map<String, MemoryTable> dictionaries) throws IOException {
        // Blank lines are dropped first, so the header is the first non-blank line; a file without
        // one makes getFirst throw NoSuchElementException.
        List<String[]> lines = readCsv(csv);
        List<String> header = List.of(lines.getFirst());
        // Each load makes a new table with the header as columns, no rows and key size 0; it only
        // parents the bindings and carries the dictionary associations, while the rows go to the
        // model.
        MemoryTable table = new MemoryTable(csv.getFileName().toString(), header, List.of(), 0);
        // Each dictionary is attached to the single column whose header name equals its map key.
        dictionaries.forEach((column, dictionary) -> table.addAssociation(List.of(table.getColumn(column)), dictionary));

        List<Object[]> rows = new ArrayList<>();
        for (String[] line : lines.subList(1, lines.size())) {
            rows.add(typedValues(lines, line));
        }
        List<DBDAttributeBinding> bindings = new ArrayList<>();
        for (int i = 0; i < header.size(); i++) {
            // Binding i takes header name i, the kind inferred over all rows of column i, and the
            // table's column i as its entity attribute.
            bindings.add(new DBDAttributeBinding(i, header.get(i), dataKind(lines, i), table.getColumns().get(i), table));
        }
        viewer.getModel().setData(bindings, rows);
    }

    private static List<String[]> readCsv(Path file) throws IOException {
        // Lines are split on every comma with limit -1, so trailing empty cells are kept, e.g.
        // "a,," gives three cells; quotes get no special treatment.
        return Files.readAllLines(file).stream()
            .filter(line -> !line.isBlank())
            .map(line -> line.split(",", -1))
            .toList();
    }

    /**
     * The array always has the header's width: cells missing from a short line become null and
     * cells past the header are ignored. Empty or blank cells become null whatever the kind.
     */
    private static Object[] typedValues(List<String[]> lines, String[] line) {
        Object[] values = new Object[lines.getFirst().length];
        for (int i = 0; i < values.length; i++) {
            String text = i < line.length ? line[i].trim() : "";
            values[i] = text.isEmpty() ? null : switch (dataKind(lines, i)) {
                // A NUMERIC column becomes Long only when every non-empty cell is an integer of up
                // to 18 digits; otherwise every cell becomes Double, e.g. cells 1 and 2.5 give 1.0
                // and 2.5.
                case NUMERIC -> isLong(lines, i) ? (Object) Long.parseLong(text) : (Object) Double.parseDouble(text);
                // Every non-empty cell of a DATETIME column already parsed during inference, so
                // parseDate cannot give null here.
                case DATETIME -> Timestamp.valueOf(parseDate(text));
                default -> text;
            };
        }
        return values;
    }

    /** All numbers: NUMERIC; all ISO dates: DATETIME; anything else: STRING. Empty cells are ignored. */
    private static DBPDataKind dataKind(List<String[]> lines, int column) {
        List<String> values = cells(lines, column);
        // NUMERIC is tested first, so a column of four-digit years is numeric, not DATETIME; a
        // column with no non-empty cell ends as STRING.
        if (!values.isEmpty() && values.stream().allMatch(ChartExample::isNumber)) {
            return DBPDataKind.NUMERIC;
        }
        if (!values.isEmpty() && values.stream().allMatch(value -> parseDate(value) != null)) {
            return DBPDataKind.DATETIME;
        }
        return DBPDataKind.STRING;
    }

    private static List<String> cells(List<String[]> lines, int column) {
        return lines.subList(1, lines.size()).stream()
            .map(line -> column < line.length ? line[column].trim() : "")
            .filter(value -> !value.isEmpty())
            .toList();
    }

    private static boolean isLong(List<String[]> lines, int column) {
        // At most eighteen digits always fit a long, so Long.parseLong cannot overflow; one
        // 19-digit integer makes the whole column Double.
        return cells(lines, column).stream().allMatch(value -> value.matches("-?\\d{1,18}"));
    }

    private static boolean isNumber(String value) {
        try {
            // Any text Double.parseDouble accepts counts, except NaN and the infinities, which
            // isFinite rejects.
            return Double.isFinite(Double.parseDouble(value));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static LocalDateTime parseDate(String value) {
        try {
            // A value of exactly 10 characters is read as an ISO date at midnight; any other
            // length is read as an ISO local date-time after each space becomes T; unparsable text
            // gives null.
            return value.length() == 10 ? LocalDate.parse(value).atStartOfDay() : LocalDateTime.parse(value.replace(' ', 'T'));
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
