/*
 * Test probe, packed by ProfilerWorkbenchTest into a fragment of the profiler plug-in and never
 * shipped: at the workbench's start it runs the plug-in's jobs through its own views, their
 * actions and its dialogs, as a user would, and appends one line a job to the file named by the
 * system property probe.out ("<job> ok" or "<job> FAIL <reason>"), then "done".
 */
package com.adobe.flash.profiler.ui;

import com.adobe.flash.profiler.ext.ui.GraphProbe;
import com.adobe.flash.profiler.internal.Control;
import com.adobe.flash.profiler.internal.Info;
import com.adobe.flash.profiler.util.IRowData;
import com.adobe.flash.profiler.util.Messages;
import com.adobe.flash.profiler.util.ViewFactory;
import com.adobe.flexbuilder.ui.asn.ASNUIBridge;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.texteditor.ITextEditor;

public class Probe implements IStartup {
    /**
     * Path.of throws on a missing property, so the probe cannot even be created without probe.out.
     */
    private final Path out = Path.of(System.getProperty("probe.out"));
    /**
     * The application folder set by the test. bin/Main.swf, the saved session and the workspace
     * project "app" all resolve under it.
     */
    private final Path app = Path.of(System.getProperty("probe.app"));
    /**
     * Long.getLong gives 0 when the property is absent, so job() then sleeps for no time.
     */
    private final long pause = Long.getLong("probe.pause", 0); // time to look at each job's result
    private Display display;
    /**
     * Set by views() and read by almost every later job through newest(), rows() and GraphProbe.
     * If views fails, the jobs that depend on it fail as well.
     */
    private IWorkbenchPage page;
    private Monitor monitor;
    /**
     * info and application are set by launch() and used by the snapshot, graph, control and save
     * jobs. Those jobs therefore rely on the call order in earlyStartup.
     */
    private Info info;
    private TreeItem application;

    /**
     * Like Runnable, but it may throw checked exceptions, which job() turns into a FAIL line.
     */
    interface Step {
        void run() throws Exception;
    }

    @Override
    public void earlyStartup() {
        // earlyStartup runs on a background thread, so every widget access below goes through
        // ui(), later() or await(). The jobs run one after another, and later ones build on the
        // views, session and snapshots left by earlier ones. A failing job does not stop the ones
        // after it.
        display = PlatformUI.getWorkbench().getDisplay();
        job("views", this::views);
        job("preferences", this::preferences);
        job("gate", this::gate);
        ASNUIBridge.setEnabledForTest(true); // the test's own call: all jobs below are behind the gate
        job("launch", this::launch);
        job("liveObjects", () -> await("live objects", () -> rows(LiveObjects.class).contains("Counter")));
        job("memoryGraph", this::memoryGraph);
        job("memorySnapshot", this::memorySnapshot);
        job("loiteringObjects", this::loiteringObjects);
        job("objectReferences", this::objectReferences);
        job("allocationTrace", this::allocationTrace);
        job("objectStats", this::objectStats);
        job("performanceProfile", this::performanceProfile);
        job("methodStatistics", this::methodStatistics);
        job("filter", this::filter);
        job("tableRows", this::tableRows);
        job("openSource", this::openSource);
        job("control", this::control);
        job("saveAndLoad", this::saveAndLoad);
        // The test polls the output file for this word to know the probe has finished.
        write("done");
    }

    private void views() throws Exception {
        // The active page becomes the shared field that the view lookups use.
        page = ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage());
        check(ui(() -> page.getPerspective().getId()).equals(PerspectiveFactory.ID_PROFILE_PERSPECTIVE), "not the profiling perspective");
        monitor = ui(() -> (Monitor) page.showView(Monitor.class.getName()));
        ui(() -> page.showView(OfflineMonitor.class.getName()));
    }

    /** Each of the six pages opens in the preference dialog, holding the plug-in's defaults. */
    private void preferences() throws Exception {
        // Each id is prefixed with com.adobe.flash.profiler.preferences. The message key
        // "preferences.<name>.1" gives a text the page must show.
        String[] pages = {"ProfilePage", "ConnectionPage", "PlayerPage", "InclusionFilterPage", "ExclusionFilterPage", "ViewPreferencePage"};
        for (String name : pages) {
            String id = "com.adobe.flash.profiler.preferences." + name;
            // The dialog is opened without blocking, so open() returns and its texts can be read.
            // It is closed before ui() returns, so the next page opens in a fresh dialog.
            String shown = ui(() -> {
                PreferenceDialog d = PreferencesUtil.createPreferenceDialogOn(null, id, null, null);
                d.setBlockOnOpen(false);
                d.open();
                String texts = texts(d.getShell());
                d.close();
                return texts;
            });
            check(shown.contains(Messages.getString("preferences." + name + ".1")), name + " shows " + shown);
        }
    }

    /** Launch from the action set and the Monitor, Open in the OfflineMonitor and profile() show the gate's message and stop. */
    private void gate() throws Exception {
        OfflineMonitor offline = ui(() -> (OfflineMonitor) page.showView(OfflineMonitor.class.getName()));
        // The action is run with asyncExec because the gate's message is modal. syncExec would
        // block this thread until OK was pressed, and refused() could never press it.
        later(() -> new LaunchAction().run(null));
        refused();
        action(monitor, Monitor.LAUNCH);
        refused();
        action(offline, OfflineMonitor.OPEN);
        refused();
        // profile() is run on a pool thread because it shows the gate's message and waits.
        // refused() presses OK first, and only then can profile.get() return.
        CompletableFuture<IStatus> profile = CompletableFuture.supplyAsync(() -> ProfilerPlugin.getDefault().profile("file:///tmp/a.swf", null));
        refused();
        // Compared by identity: profile() has to return the very CANCEL_STATUS constant.
        check(profile.get() == org.eclipse.core.runtime.Status.CANCEL_STATUS, "profile: " + profile.get());
        // The short wait gives a dialog that the refused actions might open after the message time
        // to appear before the check.
        Thread.sleep(500);
        check(ui(() -> openDialogs().isEmpty()), "a dialog opened behind the gate: " + ui(this::openDialogs));
    }

    private void refused() throws Exception {
        // refused() waits up to 30 seconds for a visible shell whose labels or buttons contain the
        // gate's message, then presses its OK.
        Shell s = await("the licence message", () -> shellWith(ASNUIBridge.MESSAGE));
        press(s, "OK");
    }

    /** The Monitor's Launch waits for a connection; the player stand-in connects; the agent dialog's options reach it. */
    private void launch() throws Exception {
        ui(() -> {
            // The port comes from probe.port, the same port the test gave the player script, so
            // the Monitor listens where the player connects.
            ProfilerPlugin.getDefault().getPreferenceStore().setValue("com.adobe.flash.profiler.PortNumber", Integer.getInteger("probe.port"));
            return null;
        });
        action(monitor, Monitor.LAUNCH);
        // dialog() recognises the launch dialog by the object stored as its shell's data.
        Shell launch = dialog(LaunchDialog.class);
        press(launch, Messages.getString("ui.LaunchDialog.2")); // accept a connection only
        press(launch, Messages.getString("ui.LaunchDialog.8"));
        // The player script named by probe.player is started without being kept. The test later
        // kills it together with the workbench.
        new ProcessBuilder(System.getProperty("probe.player")).start();
        Shell agent = dialog(AgentDialog.class);
        press(agent, Messages.getString("ui.AgentDialog.3")); // allocation stack traces on; memory and performance are on by default
        press(agent, Messages.getString("ui.AgentDialog.6"));
        application = (TreeItem) item(monitor, Messages.getString("MonitorBase.Running") + "file://" + app.resolve("bin/Main.swf"));
        info = ui(() -> (Info) application.getData());
        Control control = ProfilerPlugin.getDefault().getSession(info).getSessionControl();
        check(control.isMemoryProfilingEnabled() && control.isObjectAllocationTraceEnabled() && control.isPerformanceProfilingEnabled(),
                "the agent options did not reach the player");
    }

    /** The graph draws the application's memory, and its painter leaves the paint event's GC to the listeners after it. */
    private void memoryGraph() throws Exception {
        // currentMemory stays 0 until the graph has recorded a value, so this waits for a first
        // drawn value.
        await("memory in the graph", () -> GraphProbe.currentMemory(page, info) > 0);
        // A one-element array, because the lambda cannot assign a local. The paint listener writes
        // it on the UI thread, and await reads it there through ui().
        String[] seen = new String[1];
        ui(() -> {
            GraphProbe.watchPaint(page, info, seen);
            return null;
        });
        // await returns seen[0] once the listener has run, and only then is the text compared.
        check(await("a repaint of the graph", () -> seen[0]).equals("usable"), "the paint event's GC is " + seen[0] + " after the graph's painter");
    }

    /** Memory Snapshot in the Monitor adds a snapshot; opening it lists the objects live at it. */
    private void memorySnapshot() throws Exception {
        select(monitor, false, application);
        action(monitor, Monitor.MEMORY_SNAPSHOT);
        // The first snapshot is the first child of the application's row, so exactly one child
        // means it has arrived.
        TreeItem snapshot = await("a snapshot", () -> application.getItemCount() == 1 ? application.getItem(0) : null);
        // A double click on the snapshot row opens it in a MemorySnapshot view.
        select(monitor, true, snapshot);
        await("objects in the snapshot", () -> rows(MemorySnapshot.class).contains("Counter"));
    }

    /** A second snapshot after the player's later object; Loitering Objects between the two lists just that object. */
    private void loiteringObjects() throws Exception {
        // Waiting for Later before the second snapshot ensures Later is absent from the first
        // snapshot and present in the second.
        await("the later object", () -> rows(LiveObjects.class).contains("Later"));
        select(monitor, false, application);
        action(monitor, Monitor.MEMORY_SNAPSHOT);
        await("a second snapshot", () -> application.getItemCount() == 2);
        // Both snapshot rows are selected together, which the Loitering Objects action compares.
        select(monitor, false, ui(() -> application.getItems()));
        action(monitor, Monitor.LOITERING_OBJECTS);
        // nonEmpty makes an empty list null, so await keeps polling until the newest
        // LoiteringObjects view has rows.
        List<String> rows = await("loitering objects", () -> nonEmpty(rows(newest(LoiteringObjects.class))));
        check(rows.toString().contains("Later") && !rows.toString().contains("Counter"), "loitering: " + rows);
    }

    /** Object References of the loitering object shows the path from Main, which holds it. */
    private void objectReferences() throws Exception {
        LoiteringObjects loitering = view(LoiteringObjects.class);
        select(loitering, false, item(loitering, "Later"));
        action(loitering, LoiteringObjects.OBJECT_REFERENCES);
        ObjectReferences references = view(ObjectReferences.class);
        TreeItem instance = (TreeItem) item(references, "Later");
        select(references, false, instance);
        // A synthetic Expand event on the tree lets the view's expand listener load the instance's
        // children, just as clicking the expander would.
        ui(() -> {
            Event e = new Event();
            e.item = instance;
            instance.getParent().notifyListeners(SWT.Expand, e);
            return null;
        });
        // This matches the lower-case "later", not the type name "Later".
        await("the path to the loitering object", () -> rows(ObjectReferences.class).contains("later"));
    }

    /** Allocation Trace between the two snapshots names the method that allocated the later object. */
    private void allocationTrace() throws Exception {
        // The two snapshots are selected again, as the trace compares them.
        select(monitor, false, ui(() -> application.getItems()));
        action(monitor, Monitor.ALLOCATION_TRACE);
        await("the allocating method", () -> rows(AllocationTrace.class).contains("create"));
    }

    /** Object Statistics of that method shows the type it allocated. */
    private void objectStats() throws Exception {
        AllocationTrace trace = view(AllocationTrace.class);
        select(trace, false, item(trace, "create"));
        action(trace, AllocationTrace.OPEN_OBJECT_STATS);
        await("the allocated type", () -> rows(ObjectStats.class).contains("Later"));
    }

    /** Performance Profile from the first sample; opening it lists the sampled methods. */
    private void performanceProfile() throws Exception {
        select(monitor, false, application);
        action(monitor, Monitor.PERFORMANCE_PROFILE);
        // The application's row now has the two snapshots and then the profile, so the profile is
        // the third child, at index 2.
        TreeItem profile = await("a profile", () -> application.getItemCount() == 3 ? application.getItem(2) : null);
        select(monitor, true, profile);
        await("the sampled methods", () -> rows(PerformanceProfile.class).contains("add"));
    }

    /** Method Statistics of add shows its caller. */
    private void methodStatistics() throws Exception {
        PerformanceProfile profile = view(PerformanceProfile.class);
        select(profile, false, item(profile, "add"));
        action(profile, PerformanceProfile.METHOD_STATISTICS);
        await("the caller of add", () -> rows(MethodStats.class).contains("Main"));
    }

    /** An exclusion filter for the package demo takes its methods out of the profile. */
    private void filter() throws Exception {
        PerformanceProfile profile = view(PerformanceProfile.class);
        action(profile, PerformanceProfile.FILTER);
        Shell filters = dialog(com.adobe.flash.profiler.util.DefinitionFilterDialog.class);
        ui(() -> {
            ((com.adobe.flash.profiler.util.DefinitionFilterDialog) filters.getData()).updateExclusionFilters(new String[] {"demo.*"});
            return null;
        });
        press(filters, "OK");
        // Both parts are needed: add must be gone while Main remains, so an empty profile does not
        // pass.
        await("the profile without demo", () -> !rows(profile).toString().contains("add") && rows(profile).toString().contains("Main"));
    }

    /** A refreshed table's row that brings no data keeps none of the row that stood there before. */
    private void tableRows() throws Exception {
        Object data = ui(() -> {
            // A private shell and table stand outside every view. Only
            // ViewFactory.syncTableWithData is exercised here, and the shell is disposed before
            // the result leaves the UI thread.
            Shell shell = new Shell(display);
            Table table = new Table(shell, SWT.NONE);
            new TableColumn(table, SWT.NONE);
            // The second column carries the "text" data "Name", and the rows give it the row's
            // name as a second cell.
            new TableColumn(table, SWT.NONE).setData("text", "Name");
            ViewFactory.syncTableWithData(table, new TreeSet<IRowData>(List.of(new Row("a", "data of a"))), false);
            // The second sync replaces row "a" with row "b", whose data is null. The item at index
            // 0 is reused, so stale data from "a" would show there.
            ViewFactory.syncTableWithData(table, new TreeSet<IRowData>(List.of(new Row("b", null))), false);
            Object rowData = table.getItem(0).getData();
            shell.dispose();
            return rowData;
        });
        check(data == null, "the row without data holds " + data);
    }

    /**
     * A minimal IRowData. Its two texts fill the table's two columns, and compareTo orders rows by
     * name inside the TreeSet.
     */
    record Row(String name, Object data) implements IRowData, Comparable<Row> {
        public Object[] getText() { return new Object[] {name, name}; }
        public Image[] getImage() { return new Image[0]; }
        public Object getData() { return data; }
        public String getFilterTarget() { return ""; }
        public String getBuiltinFilterTarget() { return name; }
        public int compareTo(Row other) { return name.compareTo(other.name); }
    }

    /** Open Source on the Counter row of the snapshot opens its source at the class name. */
    private void openSource() throws Exception {
        ui(() -> { // the project that holds the application, as the IDE host has it
            // project.create throws if the workspace already holds a project named "app". This job
            // therefore works only once per workspace.
            IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("app");
            IProjectDescription d = ResourcesPlugin.getWorkspace().newProjectDescription("app");
            d.setLocation(new org.eclipse.core.runtime.Path(app.toString()));
            project.create(d, null);
            project.open(null);
            return null;
        });
        MemorySnapshot snapshot = view(MemorySnapshot.class);
        select(snapshot, false, item(snapshot, "Counter"));
        action(snapshot, MemorySnapshot.OPEN_SOURCE);
        // The editor counts only once the active editor is an ITextEditor.
        ITextEditor editor = await("the source", () -> page.getActiveEditor() instanceof ITextEditor e ? e : null);
        // Open Source is expected to select the class name in the editor, so the selected text
        // must be exactly "Counter".
        String selected = ui(() -> ((org.eclipse.jface.text.ITextSelection) editor.getSelectionProvider().getSelection()).getText());
        check(ui(editor::getTitle).equals("Counter.as") && "Counter".equals(selected), editor.getTitle() + " at " + selected);
    }

    /** Suspend, Resume, GC and Terminate in the Monitor reach the player; the tree shows its state. */
    private void control() throws Exception {
        // Each pair is a Monitor action id and the message key of the state text the session's row
        // must then start with. GC leaves the row in the running state.
        String[][] steps = {{Monitor.SUSPEND, "MonitorBase.Suspended"}, {Monitor.RESUME, "MonitorBase.Running"}, {Monitor.GC, "MonitorBase.Running"},
                {Monitor.TERMINATE, "MonitorBase.Terminated"}};
        for (String[] step : steps) {
            // The session row is selected again before each action, because the action runs on the
            // Monitor's current selection.
            select(monitor, false, application);
            action(monitor, step[0]);
            await(step[1], () -> application.getText().startsWith(Messages.getString(step[1])));
        }
    }

    /** The Monitor's save controller writes the session; loading it opens it in the OfflineMonitor with its snapshots. */
    private void saveAndLoad() throws Exception {
        File folder = Files.createDirectories(app.resolve("saved")).toFile();
        // join() comes before loadSession, so the load reads the folder after the save job.
        Job save = new Monitor.SaveController(Messages.getString("ui.Monitor.8"), ProfilerPlugin.getDefault().getSession(info), folder);
        save.join();
        ProfilerPlugin.getDefault().client.loadSession(folder, null);
        OfflineMonitor offline = ui(() -> (OfflineMonitor) page.showView(OfflineMonitor.class.getName()));
        // A loaded session's row carries only the SWF's URL, with no state prefix.
        TreeItem opened = (TreeItem) item(offline, "file://" + app.resolve("bin/Main.swf"));
        // Three children are expected: the two snapshots and the performance profile.
        check(ui(opened::getItemCount) == 3, "loaded: " + ui(() -> rows(offline)));
        // The second child is the snapshot taken after Later appeared, so Later must be listed
        // once it opens.
        select(offline, true, ui(() -> opened.getItem(1)));
        await("objects in the loaded snapshot", () -> rows(MemorySnapshot.class).contains("Later"));
    }

    // ---------------------------------------------------------------------------------------

    private void job(String name, Step step) {
        // Catching Throwable also records AssertionError from check and await as "FAIL
        // <throwable>". The pause applies only after a step that succeeded.
        String result = "ok";
        try {
            step.run();
            Thread.sleep(pause);
        } catch (Throwable t) {
            result = "FAIL " + t;
        }
        write(name + " " + result);
    }

    private void write(String line) {
        try {
            // CREATE with APPEND starts the file on the first line and adds to it afterwards.
            // Since write is called outside job()'s try, an I/O failure ends earlyStartup, and
            // then "done" is never written.
            Files.writeString(out, line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void check(boolean condition, String message) {
        if (!condition) {
            // An AssertionError rather than an exception, so job() records it with its message.
            throw new AssertionError(message);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T ui(Callable<T> call) throws Exception {
        // syncExec runs the call on the UI thread and blocks until it finishes. The array carries
        // the value or the throwable back to this thread. A throwable is rethrown wrapped in
        // IllegalStateException, so job() still records its cause.
        Object[] result = new Object[2];
        display.syncExec(() -> {
            try {
                result[0] = call.call();
            } catch (Throwable t) {
                result[1] = t;
            }
        });
        if (result[1] != null) {
            throw new IllegalStateException((Throwable) result[1]);
        }
        return (T) result[0];
    }

    private void later(Runnable run) {
        // asyncExec returns at once, so the probe can go on polling while the UI thread is blocked
        // in a modal dialog.
        display.asyncExec(run);
    }

    /** Polls on the UI thread until the answer is neither null nor false, for 30 seconds. */
    private <T> T await(String what, Callable<T> call) throws Exception {
        // 300 tries of 100 ms. Boolean false and null mean "not yet", while any other value is
        // returned as it is. An exception from the call is not retried and ends the wait at once.
        for (int i = 0; i < 300; i++) {
            T value = ui(call);
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + what);
    }

    private static <T> List<T> nonEmpty(List<T> list) {
        return list.isEmpty() ? null : list;
    }

    /** Runs the view's action (a toolbar button) as its button does, once the view has enabled it. */
    private void action(ViewPartBase view, String id) throws Exception {
        // The toolbar map may not yet hold the id, or may hold a disabled action. Both cases
        // return null so await keeps polling. The action runs through asyncExec, because it may
        // open a modal dialog.
        IAction action = await(id + " enabled", () -> view.toolbar.get(id) != null && view.toolbar.get(id).isEnabled() ? view.toolbar.get(id) : null);
        later(action::run);
    }

    /** The newest view of this class, once there is one. */
    private <T extends IViewPart> T view(Class<T> type) throws Exception {
        return await(type.getSimpleName(), () -> newest(type));
    }

    @SuppressWarnings("unchecked")
    private <T extends IViewPart> T newest(Class<T> type) {
        IViewPart found = null;
        for (IViewReference ref : page.getViewReferences()) {
            if (ref.getId().equals(type.getName()) && ref.getView(false) != null) {
                found = ref.getView(false);
            }
        }
        return (T) found;
    }

    /** The rows of all views of this class, as one text. */
    private String rows(Class<? extends IViewPart> type) {
        StringBuilder rows = new StringBuilder();
        for (IViewReference ref : page.getViewReferences()) {
            // Views whose reference has not created its part give a null view, which
            // rows(IViewPart) turns into no rows. Each view's list is appended in its
            // List.toString form.
            if (ref.getId().equals(type.getName())) {
                rows.append(rows(ref.getView(false)));
            }
        }
        return rows.toString();
    }

    /** The texts of every row of the view's tables and trees, one string a row. */
    private List<String> rows(IViewPart view) {
        List<String> rows = new ArrayList<String>();
        if (view == null) {
            return rows;
        }
        // The view's top widget comes from its e4 MPart, and every widget below it is searched for
        // tables and trees.
        for (Widget w : widgets((Composite) view.getSite().getService(MPart.class).getWidget(), new ArrayList<Widget>())) {
            Item[] items = w instanceof Table t ? t.getItems() : w instanceof Tree t ? t.getItems() : new Item[0];
            rows(items, rows);
        }
        return rows;
    }

    private static void rows(Item[] items, List<String> rows) {
        for (Item item : items) {
            StringBuilder row = new StringBuilder();
            // A table or tree without columns still shows text at index 0, so at least one cell is
            // read. The cells of a row are joined as "text | ".
            int columns = Math.max(1, item instanceof TableItem t ? t.getParent().getColumnCount() : ((TreeItem) item).getParent().getColumnCount());
            for (int i = 0; i < columns; i++) {
                row.append(item instanceof TableItem t ? t.getText(i) : ((TreeItem) item).getText(i)).append(" | ");
            }
            rows.add(row.toString());
            // Children are listed right after their parent row. Only child items the tree has
            // already created are visited.
            if (item instanceof TreeItem t) {
                rows(t.getItems(), rows);
            }
        }
    }

    /** The first row of the view whose text holds this text. */
    private Item item(IViewPart view, String text) throws Exception {
        return await("a row with " + text, () -> {
            List<Item> items = new ArrayList<Item>();
            // The same preorder walk as rows(), but it keeps the Item objects. The first match in
            // that order is returned.
            for (Widget w : widgets((Composite) view.getSite().getService(MPart.class).getWidget(), new ArrayList<Widget>())) {
                items(w instanceof Table t ? t.getItems() : w instanceof Tree t ? t.getItems() : new Item[0], items);
            }
            for (Item item : items) {
                StringBuilder row = new StringBuilder();
                // Eight cells are read whatever the view's column count, and they are joined with
                // spaces before matching.
                for (int i = 0; i < 8; i++) {
                    row.append(item instanceof TableItem t ? t.getText(i) : ((TreeItem) item).getText(i)).append(' ');
                }
                if (row.toString().contains(text)) {
                    return item;
                }
            }
            return null;
        });
    }

    private static void items(Item[] items, List<Item> all) {
        for (Item item : items) {
            all.add(item);
            if (item instanceof TreeItem t) {
                items(t.getItems(), all);
            }
        }
    }

    /** Selects the rows as a click does (a double click when open is set). */
    private void select(IViewPart view, boolean open, Item... items) throws Exception {
        ui(() -> {
            Event e = new Event();
            // The first item decides whether the tree or the table is used. At least one item is
            // needed, and every item must be of the same kind as the first for the typed array
            // copy.
            e.item = items[0];
            if (items[0] instanceof TreeItem t) {
                t.getParent().setSelection(java.util.Arrays.copyOf(items, items.length, TreeItem[].class));
                // setSelection changes the selection without any event, so the Selection or
                // DefaultSelection event is sent by hand for the view's listeners to react as to a
                // click.
                t.getParent().notifyListeners(open ? SWT.DefaultSelection : SWT.Selection, e);
            } else {
                Table table = ((TableItem) items[0]).getParent();
                table.setSelection(java.util.Arrays.copyOf(items, items.length, TableItem[].class));
                table.notifyListeners(open ? SWT.DefaultSelection : SWT.Selection, e);
            }
            return null;
        });
    }

    private static List<Widget> widgets(Widget w, List<Widget> all) {
        // Preorder: a composite comes before its children, so find() and item() return the topmost
        // match first.
        all.add(w);
        if (w instanceof Composite c) {
            for (org.eclipse.swt.widgets.Control child : c.getChildren()) {
                widgets(child, all);
            }
        }
        return all;
    }

    private static <T extends Widget> T find(Widget root, Class<T> type, java.util.function.Predicate<T> test) {
        for (Widget w : widgets(root, new ArrayList<Widget>())) {
            if (type.isInstance(w) && test.test(type.cast(w))) {
                return type.cast(w);
            }
        }
        return null;
    }

    private static String texts(Widget root) {
        StringBuilder texts = new StringBuilder();
        for (Widget w : widgets(root, new ArrayList<Widget>())) {
            // Only labels and buttons give text. Every other widget adds an empty line.
            texts.append(w instanceof Label l ? l.getText() : w instanceof Button b ? b.getText() : "").append('\n');
        }
        return texts.toString();
    }

    private Shell shellWith(String text) {
        for (Shell s : display.getShells()) {
            // Hidden shells are skipped, so a dialog that has already closed but is not yet
            // disposed does not count.
            if (s.isVisible() && texts(s).contains(text)) {
                return s;
            }
        }
        return null;
    }

    private Shell dialog(Class<?> type) throws Exception {
        return await(type.getSimpleName(), () -> {
            for (Shell s : display.getShells()) {
                // JFace windows store themselves as their shell's data, which is how a shell is
                // matched to its dialog class.
                if (s.isVisible() && type.isInstance(s.getData())) {
                    return s;
                }
            }
            return null;
        });
    }

    private List<Shell> openDialogs() {
        List<Shell> open = new ArrayList<Shell>();
        for (Shell s : display.getShells()) {
            // Shells with a parent shell are counted as dialogs. The workbench window's own shell
            // has none.
            if (s.isVisible() && s.getParent() != null) {
                open.add(s);
            }
        }
        return open;
    }

    /** Clicks the button with this label: a check box or radio button changes its state first. */
    private void press(Shell shell, String label) throws Exception {
        ui(() -> {
            // The & that marks a mnemonic is removed before comparing labels.
            Button b = find(shell, Button.class, x -> x.getText().replace("&", "").equals(label));
            // The check fails inside ui(), so it reaches job() as an IllegalStateException
            // wrapping the AssertionError.
            check(b != null && b.isEnabled(), "no button " + label + " in " + texts(shell));
            // notifyListeners does not change a check box or radio button the way a real click
            // does, so its state is flipped first.
            if ((b.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0) {
                b.setSelection(!b.getSelection());
            }
            b.notifyListeners(SWT.Selection, new Event());
            return null;
        });
    }
}
