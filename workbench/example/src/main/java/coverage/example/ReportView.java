/*
 * Example for the code coverage plug-in's report controls (com.adobe.flash.codecoverage.util),
 * which nothing in the project calls: opens a report saved by the coverage server, shows its
 * package and class tables through ViewFactory.syncTableWithData with a DefinitionFilter (edited in
 * DefinitionFilterDialog), and annotates the source file of the class chosen in the class table
 * with AnnotationHelper, FlexCoverageAnnotation, FlexAnnotationHover and HighlightStrategy.
 */
package coverage.example;

import com.adobe.flash.codecoverage.tools.ClassInfo;
import com.adobe.flash.codecoverage.tools.LineInfo;
import com.adobe.flash.codecoverage.tools.PackageInfo;
import com.adobe.flash.codecoverage.util.AnnotationHelper;
import com.adobe.flash.codecoverage.util.CodeCoverageReport;
import com.adobe.flash.codecoverage.util.DefinitionFilter;
import com.adobe.flash.codecoverage.util.DefinitionFilterDialog;
import com.adobe.flash.codecoverage.util.FlexAnnotationHover;
import com.adobe.flash.codecoverage.util.FlexCoverageAnnotation;
import com.adobe.flash.codecoverage.util.HighlightStrategy;
import com.adobe.flash.codecoverage.util.IRowData;
import com.adobe.flash.codecoverage.util.Messages;
import com.adobe.flash.codecoverage.util.ReportReader;
import com.adobe.flash.codecoverage.util.ReportUtil;
import com.adobe.flash.codecoverage.util.ViewFactory;

import java.util.ArrayList;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.source.AnnotationPainter;
import org.eclipse.jface.text.source.IAnnotationHover;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.text.source.VerticalRuler;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.part.ViewPart;

/**
 * A vertical sash of package table, class table and read-only source viewer; open fills two sorted
 * row sets from a report, and refresh pushes them through the filter settings into both tables.
 */
public class ReportView extends ViewPart
{
	private Table packages;
	private Table classes;
	private SourceViewer source;

	private ReportReader reader;
	/**
	 * Sorted by Row.compareTo, so rows are grouped by package name; only open rebuilds them, while
	 * filter changes just refresh the tables.
	 */
	private final SortedSet<Row> packageRows = new TreeSet<Row>();
	private final SortedSet<Row> classRows = new TreeSet<Row>();

	/**
	 * Filter settings start empty and change only when the filter dialog closes with OK; each
	 * refresh builds a new DefinitionFilter from them.
	 */
	private String[] includes = new String[0];
	private String[] excludes = new String[0];
	private boolean excludeTopLevel;

	@Override
	public void createPartControl(Composite parent)
	{
		parent.setLayout(new GridLayout());
		SashForm sash = ViewFactory.createSashForm(parent, 0, null, SWT.VERTICAL);
		packages = ViewFactory.createTable(sash, null, null, null);
		columns(packages, "ui.PackageView.1", "ui.PackageView.2", "ui.PackageView.3"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Selecting a class row annotates its source; the item's data is cast to ClassInfo, so
		// class rows must carry the ClassInfo they were built from, as open does.
		classes = ViewFactory.createTable(sash, SelectionListener.widgetSelectedAdapter(e -> annotate((ClassInfo) e.item.getData())), null, null);
		columns(classes, "ui.ClassView.1", "ui.ClassView.2", "ui.ClassView.11", "ui.ClassView.3", "ui.ClassView.4"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

		source = new SourceViewer(sash, new VerticalRuler(12), SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		// Weights follow the order the sash children were created in: each table gets one fifth of
		// the height and the source viewer three fifths.
		sash.setWeights(1, 1, 3);
		source.setEditable(false);
		source.configure(new SourceViewerConfiguration()
		{
			@Override
			public IAnnotationHover getAnnotationHover(ISourceViewer sourceViewer)
			{
				return new FlexAnnotationHover();
			}
		});
		// The same HighlightStrategy instance draws both coverage annotation types and also
		// listens to the viewer's selection, as added at the end of this block.
		HighlightStrategy highlight = new HighlightStrategy();
		AnnotationPainter painter = new AnnotationPainter(source, null);
		painter.addDrawingStrategy(FlexCoverageAnnotation.DRAWING_STRATEGY, highlight);
		painter.addAnnotationType(FlexCoverageAnnotation.FULL_COVERAGE, FlexCoverageAnnotation.DRAWING_STRATEGY);
		// Fully covered lines are painted light green and uncovered ones light red; these are the
		// only annotation types this painter draws.
		painter.setAnnotationTypeColor(FlexCoverageAnnotation.FULL_COVERAGE, new Color(0xc8, 0xf0, 0xc8));
		painter.addAnnotationType(FlexCoverageAnnotation.NO_COVERAGE, FlexCoverageAnnotation.DRAWING_STRATEGY);
		painter.setAnnotationTypeColor(FlexCoverageAnnotation.NO_COVERAGE, new Color(0xf8, 0xc8, 0xc8));
		source.addPainter(painter);
		source.addSelectionChangedListener(highlight);

		IToolBarManager toolBar = getViewSite().getActionBars().getToolBarManager();
		toolBar.add(new Action("Open Report...") //$NON-NLS-1$
		{
			@Override
			public void run()
			{
				// FileDialog.open returns null on cancel, so nothing is read then.
				String file = new FileDialog(getSite().getShell(), SWT.OPEN).open();
				if (file != null)
					open(file);
			}
		});
		toolBar.add(new Action("Filter...") //$NON-NLS-1$
		{
			@Override
			public void run()
			{
				filter();
			}
		});
	}

	private static void columns(Table table, String... keys)
	{
		// The first column holds names and is left-aligned, the others hold numbers and are
		// right-aligned; each starts 200 pixels wide.
		for (int i = 0; i < keys.length; i++)
			ViewFactory.createColumn(table, 200, true, true, i == 0 ? SWT.LEFT : SWT.RIGHT, Messages.get(keys[i]), (String) null);
	}

	/**
	 * Reads the report zip and the sources zip beside it, as the coverage server saved them.
	 */
	public void open(String file)
	{
		ReportUtil util = new ReportUtil();
		// Load problems are shown in an error dialog through this logger rather than thrown.
		util.setLogger(m -> MessageDialog.openError(getSite().getShell(), getPartName(), m.getMessage()));
		CodeCoverageReport report = util.loadFromXml(new java.io.File(file));
		// After a failed load the previous report, rows and tables stay as they were.
		if (report == null)
			return;
		reader = new ReportReader();
		reader.setReport(report);
		reader.setFileName(file);
		// Clearing first makes a second report replace the first instead of merging with it.
		packageRows.clear();
		classRows.clear();
		for (PackageInfo p : reader.getPackages())
		{
			// Package rows show display name, code and method coverage for the three package
			// columns; class rows add executed and debug line totals for the five class columns.
			packageRows.add(new Row(p, p.getName(), p.getDisplayName(), p.getDisplayName(), p.getCodeCoveragePercentage(), p.getMethodCoveragePercentage()));
			for (ClassInfo c : reader.getClasses(p.getName()))
				classRows.add(new Row(c, p.getName(), p.getDisplayName(), c.getName(), c.getCodeCoveragePercentage(), c.getMethodCoveragePercentage(), c.getTotalExecutedLines(), c.getTotalDebugLines()));
		}
		setContentDescription(file);
		refresh();
	}

	private void filter()
	{
		DefinitionFilterDialog dialog = new DefinitionFilterDialog(getSite().getShell());
		dialog.setInclusionFilters(includes);
		dialog.setExclusionFilters(excludes);
		dialog.setExcludeTopLevel(excludeTopLevel);
		// Proposals are the package names in row order, hence sorted.
		dialog.setProposals(packageRows.stream().map(r -> r.pkg).toArray(String[]::new));
		// Cancelling keeps the old settings and skips the refresh.
		if (dialog.open() != Window.OK)
			return;
		includes = dialog.getInclusionFilters();
		excludes = dialog.getExclusionFilters();
		excludeTopLevel = dialog.isExcludeTopLevel();
		refresh();
	}

	private void refresh()
	{
		DefinitionFilter filter = new DefinitionFilter(includes, excludes);
		ViewFactory.syncTableWithData(packages, packageRows, filter, excludeTopLevel, Messages.get("ui.PackageView.1")); //$NON-NLS-1$
		ViewFactory.syncTableWithData(classes, classRows, filter, excludeTopLevel, Messages.get("ui.ClassView.1")); //$NON-NLS-1$
	}

	/**
	 * Shows the class's source file with one coverage annotation a line.
	 */
	private void annotate(ClassInfo c)
	{
		// Parallel lists with one entry per source line, index i describing line i of the text
		// built beside them; the flags are kept as the strings true or false.
		ArrayList<String> executed = new ArrayList<String>();
		ArrayList<String> debug = new ArrayList<String>();
		ArrayList<Integer> counts = new ArrayList<Integer>();
		StringBuilder text = new StringBuilder();
		for (LineInfo line : reader.getLines(c.getQName()))
		{
			text.append(line.getSrcWithoutReplace()).append('\n');
			executed.add(String.valueOf(line.isExecuted()));
			debug.add(String.valueOf(line.isDebug()));
			counts.add(line.getLineExecutionCount());
		}
		Document document = new Document(text.toString());
		// The new document and its annotation model replace the previous class's text and
		// annotations in one call.
		source.setDocument(document, new AnnotationHelper(document, executed, debug, counts).createAnnotations());
	}

	@Override
	public void setFocus()
	{
		packages.setFocus();
	}

	/**
	 * A table row: its column texts, and its package as the target of the filters.
	 */
	private static class Row implements IRowData, Comparable<Row>
	{
		/**
		 * The PackageInfo or ClassInfo the row stands for, returned by getData.
		 */
		private final Object data;
		private final String pkg;
		private final String pkgDisplayName;
		private final Object[] text;

		Row(Object data, String pkg, String pkgDisplayName, Object... text)
		{
			this.data = data;
			this.pkg = pkg;
			this.pkgDisplayName = pkgDisplayName;
			this.text = text;
		}

		public Object[] getText()
		{
			return text;
		}

		public Image[] getImage()
		{
			return new Image[0];
		}

		public Object getData()
		{
			return data;
		}

		public String getFilterTarget()
		{
			return pkg;
		}

		/**
		 * Offers the package display name as a second filter target beside the package name.
		 */
		public String getBuiltinFilterTarget()
		{
			return pkgDisplayName;
		}

		/**
		 * Orders by package name, then by first column text: a row of package a.b sorts before one
		 * of a.c whatever its name. Rows equal on both count as duplicates in the TreeSet, so the
		 * later one is dropped.
		 */
		public int compareTo(Row row)
		{
			int c = pkg.compareTo(row.pkg);
			return c != 0 ? c : text[0].toString().compareTo(row.text[0].toString());
		}
	}
}
