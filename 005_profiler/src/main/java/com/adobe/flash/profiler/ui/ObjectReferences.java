package com.adobe.flash.profiler.ui;

import com.adobe.flash.profiler.IMemoryData;
import com.adobe.flash.profiler.INode;
import com.adobe.flash.profiler.IValue;
import com.adobe.flash.profiler.QName;
import com.adobe.flash.profiler.Session;
import com.adobe.flash.profiler.StackTrace;
import com.adobe.flash.profiler.internal.Info;
import com.adobe.flash.profiler.internal.QNameUtil;
import com.adobe.flash.profiler.util.Calculation;
import com.adobe.flash.profiler.util.Messages;
import com.adobe.flash.profiler.util.OpenSourceUtil;
import com.adobe.flash.profiler.util.ProgressMeter;
import com.adobe.flash.profiler.util.ViewFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;

public class ObjectReferences extends ViewPartBase
{
	private static final String GCROOT_ICON = "/gcroot_co.png"; //$NON-NLS-1$
	private static final String REFERENCES_STRING = ",References,"; //$NON-NLS-1$
	private static final String ALLOCATIONS_STRING = ",Allocations,"; //$NON-NLS-1$
	
    public static final String OPEN_SOURCE = ObjectReferences.class.getName() + ".OpenSource"; //$NON-NLS-1$
    public static final String BEGIN       = ObjectReferences.class.getName() + ".Begin"; //$NON-NLS-1$
    public static final String END         = ObjectReferences.class.getName() + ".End"; //$NON-NLS-1$
    public static final String PREVIOUS    = ObjectReferences.class.getName() + ".Previous"; //$NON-NLS-1$
    public static final String NEXT        = ObjectReferences.class.getName() + ".Next"; //$NON-NLS-1$

	protected Info info;
	
    private Label   label;
	protected Tree   references;
	protected Tree   allocations;
	protected Tree   objectProperties;
	
	private List<Long> identifiers; 
    private int size;
    private int batchSize;
    private int start;
    private int end;

	public static class Controller extends Calculation
	{
        static class InstanceComparator implements Comparator<Instance>
        {
			private InstanceComparator() {
			}
			
			@Override
			public int compare(Instance o1, Instance o2) {
				// if sizes not equal then sort by decreasing size
				if (o1.size != o2.size)
					return o1.size > o2.size ? -1 : 1;

				// Identifiers should never be equal
				return o1.id < o2.id ? -1 : 1;
			}
        }
        
        ObjectReferences         view;
		private Session        	 session;
		long					 ts;
		private List<Long> 		 identifiers; 		
		IMemoryData				 data;
		Object					 parentItem;
		private TreeItemData  itemData;
		
		public Controller(String message, ObjectReferences view, Session session, long ts, List<Long> identifiers, String labelText, Object tItem)
		{
			// The calculation is scheduled when the constructor ends, so every field it reads must
			// already be set above.
			super(message, true, false, 0L);
			this.view = view;
            this.view.label.setText(labelText);
			this.session = session;
			this.ts      = ts;
			this.identifiers = identifiers;
			this.parentItem = tItem;
			// For a child item, its TreeItemData is captured at construction so that doCalculation
			// can match the identifier without touching the widget.
			if (parentItem != view.references)
			{
				TreeItem titem = (TreeItem)parentItem;
				itemData = (TreeItemData)(titem.getData());				
			}
			schedule();
		}
		
		@Override
		protected void doCalculation(ProgressMeter meter)
		{
			if (parentItem == view.references)
			{
				// Sorting reorders every identifier by decreasing shallow size before the batch is
				// cut, so each page shows the next-largest objects. The sorted list replaces the
				// view's list, so later paging works over the same order.
				view.identifiers = identifiers = sortIdentifiers(identifiers);
				int start = view.start;
				int end   = start + view.batchSize;
				
				// The batch end is clamped to both the list length and the view's size. For
				// example, with 120 identifiers, a batch size of 50 and start 100, end becomes 120
				// instead of 150.
				if (end > view.identifiers.size())
					end = view.identifiers.size();
				if (end > view.size)
					end = view.size;
				view.start = start;
				view.end = end;
				List<Long> subList = view.identifiers.subList(start, end);
				// Only the identifiers of the current batch are requested, which keeps each query
				// to at most batchSize objects.
				data = session.getMemoryData(ts, new HashSet<Long>(subList), false, meter);
			}
			else
			{
				data = session.getMemoryData(ts, new HashSet<Long>(identifiers), false, meter);
			}
			// try to locate the correct identifier or finish if none found.
			if (parentItem != view.references)
			{
				// The loop body runs only when data is non-null; after that, data.next() advances
				// and ends the scan. The first record is read before next() is called.
				for (boolean more = data != null; more; more = data.next())
				{
					Long id = data.getIdentifier();
					if (id.longValue() == itemData.getIdentifier().longValue())
					{
						// Back references are fetched here, on the calculation side, for the one
						// expanded identifier, before doViewUpdate reads them on the UI thread.
						data.getBackReferences();
						break;
					}
				}
			}			
		}
		
		static class Instance
		{
			public long id;
			public int size;
			public int retainedHeap;
			public QName className;
			public StackTrace allocationTrace;
			public Map<String, IValue> properties;
		}
		
        static final InstanceComparator instanceComparator = new InstanceComparator();
		
		/**
		 * This loads only id and size for every identifier, then returns the ids in comparator
		 * order. A missing id is simply left out of the result.
		 */
		private List<Long> sortIdentifiers(List<Long> identifiers)
		{
			// This will load all instances in a temporary array and then sort them.

			IMemoryData dt = session.getMemoryData(ts, new HashSet<Long>(identifiers), false, null);
			List<Instance> instances = new ArrayList<Instance>();
			while (dt.next())
			{
				Instance instance = new Instance();
				instance.id   = dt.getIdentifier();
				instance.size = dt.getSize();
				instances.add(instance);
			}
			
			Instance[] array = instances.toArray(new Instance[instances.size()]);
			Arrays.sort(array, instanceComparator);

			List<Long> retval = new ArrayList<Long>(array.length);
			for (Instance instance : array)
			{
				retval.add(instance.id);
			}
			return retval;
		}
		
		@Override
		protected Runnable doViewUpdate()
		{
			return new Runnable()
			{
				public void run()
				{
					if (parentItem == view.references)
					{
						// Clear the references and then add again
						view.references.removeAll();
                        view.references.setData("timestamp", new Long(ts)); //$NON-NLS-1$
                        List<Instance> instances = new ArrayList<Instance>();
                        
                        // iterate once, and then sort
                        while (data != null && data.next())
						{
                            Instance instance = new Instance();
                            instance.id             = data.getIdentifier();
                            instance.size           = data.getSize();
                            instance.retainedHeap   = data.getRetainedSize();
                            instance.className      = data.getClassName();
                            instance.allocationTrace= data.getAllocationTrace();
                            instance.properties     = data.getProperties();
                            instances.add(instance);
						}

                        Instance[] instanceArray = instances.toArray(new Instance[0]);
						// The batch is sorted again because the order in which memory data is
						// returned is not tied to the sorted identifier list.
						Arrays.sort(instanceArray, instanceComparator);

						for (Instance instance : instanceArray)
						{
							// Each added item is given one placeholder child, through addInstance,
							// so that it shows as expandable and expansion can fetch its paths
							// later.
							parentItem = view.addInstance(
							    view.references,
						        new String[] {
								    instance.className.toString(),
									"", //$NON-NLS-1$
									String.valueOf(instance.id),
									"", //$NON-NLS-1$
									String.valueOf(instance.size),
									String.valueOf(instance.retainedHeap)
								},
								instance.allocationTrace,
								instance.id,
								instance.properties);
						}
					}
					else
					{
						TreeItem titem = (TreeItem)parentItem;
						titem.removeAll();
						TreeItemData itemData = (TreeItemData)titem.getData();
						// iterate to find the correct identifier.					
						for (boolean more = data != null; more; more = data.next())
						{
							Long id = data.getIdentifier();
							if (id.longValue() == itemData.getIdentifier().longValue())
							{							
								String gcRoot = ""; //$NON-NLS-1$
								// A null back-reference set marks the object itself as a GC root
								// in the fourth column.
								if (data.getBackReferences() == null)
								{
									gcRoot = Messages.getString("ui.ObjectReferences.21"); //$NON-NLS-1$
								}
								Set<List<INode>> sps = data.getShortestPaths(view.getMaxGCPaths(), view.getAllInstancePaths());
								view.updateInstance(
									titem, 
									new String[] {
										data.getClassName().toString(),
										"", //$NON-NLS-1$
										String.valueOf(data.getIdentifier()),
										gcRoot,
										String.valueOf(data.getSize())
									},
									data.getAllocationTrace(),
									sps, data);
								break;
							}
						}

					}
					// The memory data is dropped after use so that it is not held between
					// refreshes.
					data = null; // clear the memory data
							        
			        // The toolbar is refreshed after every update, because start, end and size may
			        // have changed.
			        view.enableNavigationToolbar();
				}
			};
		}		
	}
    
    /**
     * Dummy value implementation for use in the properties table
     * when no object value is available.
     */
    private class NoObjectAvailableValue implements IValue {
    	
    	@Override
        public long getId()
    	{
    		return -1;
    	}
    	
    	@Override
        public int getType()
    	{
    		return -1;
    	}

    	@Override
        public String getValue()
    	{
    		return ""; //$NON-NLS-1$
    	}
    }
    private static class MapNode
    {
	    private TreeItem treeItem;
	    private int count;
	    public MapNode(TreeItem treeItem)
	    {
	    	this.treeItem = treeItem;
	    }
	    public TreeItem getTreeItem() {
	    	return treeItem;
	    }
	    public int getCount() {
	    	return count;
	    }
	    public void setCount(int count) {
	    	this.count = count;
	    }
    }
    
    private static class PropertyInfo
    {
        long id;
        String[] treeItemText;
    }
    
	@Override
    public void createPartControl(Composite parent)
    {
        Color white = ProfilerPlugin.getDefault().getWhite();
        
		ViewFactory.initializeActions(this);
		
		// Create the composite
		Composite top = ViewFactory.createComposite(parent, SWT.NONE, null);
		label = ViewFactory.createLabel(top, null, ""); //$NON-NLS-1$

		SashForm sashFormReferences = ViewFactory.createSashForm(ViewFactory.createComposite(top, 6, white), SWT.NONE, white, SWT.HORIZONTAL);
		
		// create the trees
		references = ViewFactory.createTree(sashFormReferences, new TreeSelectionListener(), white, Messages.getString("ui.ObjectReferences.1"), SWT.VIRTUAL | SWT.FULL_SELECTION | SWT.BORDER); //$NON-NLS-1$
		references.setHeaderVisible(true);
        references.addTreeListener(new ExpandCollapseListener());
        
        SashForm sashFormAllocations = ViewFactory.createSashForm(sashFormReferences, SWT.NONE, white, SWT.VERTICAL);

		objectProperties = ViewFactory.createTree(sashFormAllocations, new ObjectPropertiesSelectionListener(), white, Messages.getString("ui.ObjectReferences.27"), SWT.VIRTUAL | SWT.FULL_SELECTION | SWT.BORDER); //$NON-NLS-1$
		objectProperties.setHeaderVisible(true);
        objectProperties.addListener(SWT.Expand, new ObjectPropertiesExpandListener());
        objectProperties.addListener(SWT.SetData, new ObjectPropertiesSetDataListener());

		allocations = ViewFactory.createTree(sashFormAllocations, new TreeSelectionListener(), white, Messages.getString("ui.ObjectReferences.2"), SWT.FULL_SELECTION | SWT.BORDER); //$NON-NLS-1$
		allocations.setHeaderVisible(true);
		
		setObjectReferences();
		setAllocationTrace();
		setObjectPropertyColumns();
		
		sashFormReferences.setWeights(new int[]{60, 40});
		sashFormAllocations.setWeights(new int[]{40, 60});
		
		size = 0;
		batchSize = 50;
		start     = 0;
		end       = batchSize;
		
        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.adobe.flexbuilder.help.ObjectReferences");
    }
	
	/**
	 * Action to open the source file associated with a trace frame
	 * @param action the action that initiated the operation
	 */
	void doOpenSource(IAction action)
	{
		// Get the selected item
		TreeItem item = allocations.getSelectionCount() == 1 ? allocations.getSelection()[0] : null;
		if (item != null)
		{
			// See if the source file is accessible
			String fileName = (String)item.getData("path"); //$NON-NLS-1$
			int    line     = ((Integer)item.getData("line")).intValue(); //$NON-NLS-1$
			
			// See if we need to map the location
			fileName = ViewFactory.convertDebugFilePath(fileName);
			
			// See if in the workspace we can open the file for editing
			if (fileName != null && new File(fileName).exists())
			{
                ViewFactory.openEditor(getSite().getShell(), getSite().getPage(), fileName, line);
			}
			else if (fileName != null && fileName.length() > 0)
			{
				MessageDialog.openError(
					getSite().getShell(),
					Messages.getString("ui.ObjectReferences.3"), //$NON-NLS-1$
					Messages.format("ui.ObjectReferences.4", new Object[] {fileName})); //$NON-NLS-1$
			}
		}
	}
	
	void doBegin(IAction action)
	{
		start = 0;
		end   = start + batchSize;
		long ts = ((Long)references.getData("timestamp")).longValue(); //$NON-NLS-1$
    	showObjectReferences(this, info, ts, identifiers, label.getText(), null);
	}
	
	void doEnd(IAction action)
	{
		end = size;
		// When size is smaller than batchSize, start becomes negative. For example, with size 30,
		// start is -20.
		start = end - batchSize;
		long ts = ((Long)references.getData("timestamp")).longValue(); //$NON-NLS-1$
    	showObjectReferences(this, info, ts, identifiers, label.getText(), null);
	}
	
	void doPrevious(IAction action)
	{
		end   = start;
		// Start is clamped to 0. For example, with start 30 and a batch size of 50, the page
		// becomes 0 to 30.
		start = end - batchSize;
		if (start < 0)
		{
			start = 0;
		}
		long ts = ((Long)references.getData("timestamp")).longValue(); //$NON-NLS-1$
    	showObjectReferences(this, info, ts, identifiers, label.getText(), null);
	}
	
	void doNext(IAction action)
	{
		// Next does not clamp end here; doCalculation clamps it against size.
		start = end;
		end   = start + batchSize;
		long ts = ((Long)references.getData("timestamp")).longValue(); //$NON-NLS-1$
    	showObjectReferences(this, info, ts, identifiers, label.getText(), null);
	}
	
    class ExpandCollapseListener implements TreeListener
    {
        public void treeCollapsed(TreeEvent e)
        {
        }
        
        public void treeExpanded(TreeEvent e)
        {
            TreeItem item = (TreeItem)e.item;
            // Paths are filled only on the first expansion, when the single placeholder child
            // still has empty text.
            if (!item.getExpanded())
            {
                TreeItem[] items = item.getItems();
                // Items always carry at least one child from setItemCount(1), so items[0] exists.
                if (items == null || items[0].getText().equals("")) // //$NON-NLS-1$
                {
                    addShortestPaths(item, items);
                }       
                item.setExpanded(true); 
            }            
        }
            
        private void addShortestPaths(TreeItem item, TreeItem[] items)
        {
            long ts = ((Long)references.getData("timestamp")).longValue(); //$NON-NLS-1$
            TreeItemData data= (TreeItemData)item.getData();
            List<Long> identifiers = new ArrayList<Long>();
            // An identifier of -1 has no memory data to look up, so expansion does nothing.
            if (data.getIdentifier()!=-1)
            {
                identifiers.add(new Long(data.getIdentifier()));
                showObjectReferences(ObjectReferences.this, info, ts, identifiers, label.getText(), item);                
            }
            
        }
    }
    
    /**
     * A tree selection listener that opens the source of allocation frames
     * and updates the detail trees when a reference is selected
     */
    class TreeSelectionListener implements SelectionListener
    {
		public void widgetDefaultSelected(SelectionEvent e)
		{
			// Get the selected item
			TreeItem item = (TreeItem)e.item;

			// Only care if this an allocation trace frame being selected
			if (item.getParent() == allocations)
			{
				// See if the source file is accessible
				String fileName = (String)item.getData("path"); //$NON-NLS-1$
				int    line     = ((Integer)item.getData("line")).intValue(); //$NON-NLS-1$
				
				// See if we need to map the location
				fileName = ViewFactory.convertDebugFilePath(fileName);
				
				// See if in the workspace we can open the file for editing
				if (fileName != null && new File(fileName).exists())
				{
	                ViewFactory.openEditor(getSite().getShell(), getSite().getPage(), fileName, line);
				}
				else if (fileName != null && fileName.length() > 0)
				{
					MessageDialog.openError(
						getSite().getShell(),
						Messages.getString("ui.ObjectReferences.5"), //$NON-NLS-1$
						Messages.format("ui.ObjectReferences.6", new Object[] {fileName})); //$NON-NLS-1$
				}
            }
		}
	
		public void widgetSelected(SelectionEvent e)
		{
			// Get the selected item
			TreeItem item = (TreeItem)e.item;

			// Open source is only available for allocation trace frames
			if (item.getParent() == allocations)
			{
			    ViewFactory.enableToolbar(toolbar, new String[] {OPEN_SOURCE});
			}
            else if (item.getParent() == references)
            {
                ViewFactory.enableToolbarAction(toolbar, OPEN_SOURCE, false);
                displayAllocationTrace(item);
                displayObjectProperties(item);
            }	
            
            enableNavigationToolbar();
        }
    }
    
    /**
     * A listener for ObjectProperties to handle the Expand event (when the user expands
     * a parent property item to view its children).
     */
    private class ObjectPropertiesExpandListener implements Listener {

        /**
         * Gets a properties map from the server data for the object with the given ID
         * 
         * @param id the ID of the property to extract
         * @return the properties map of the object, or null if the ID was not found.
         */
        private Map<String, IValue> getProperties(long id) {
            Set<Long> ids = new HashSet<Long>(1);
            ids.add(id);
            Session session = ProfilerPlugin.getDefault().getSession(info);
            long ts = ((Long)references.getData("timestamp")).longValue();
            IMemoryData memoryData = session.getMemoryData(ts, ids, false, null);
            if (memoryData.next()) {
            	return memoryData.getProperties();
            }
            return null;
        }
        
		@Override
		public void handleEvent(Event event)
		{
			TreeItem parent = (TreeItem)event.item;
			TreeItem[] items = parent.getItems();
			// Any child without the "dummy" marker means the children are already real, so the
			// method stops. Placeholders are disposed before the real properties are loaded.
			for (int i=0; i<items.length; i++) {
				if (items[i].getData("dummy") == null) { //$NON-NLS-1$
					// Already filled in!
					return;
				} else {
					items[i].dispose();
				}
			}

			Long id = (Long)parent.getData("id"); //$NON-NLS-1$
			// An id that is null or 0 has no object to query.
			if (id == null || id.longValue() == 0) {
				// No way to get more data.
				return;
			}
			Map<String, IValue> properties = getProperties(id.longValue());
			if (properties != null) {
				displayObjectProperties(properties, parent);
			}
		}
        
    }
    
    private class ObjectPropertiesSetDataListener implements Listener {

		@Override
		public void handleEvent(Event event)
		{
			TreeItem item = (TreeItem)event.item;
			TreeItem parentItem = item.getParentItem();
			// Virtual items read their row from the "children" PropertyInfo array stored on the
			// parent, indexed by the item's position.
			Widget parent = (parentItem != null) ? parentItem : (Widget)objectProperties;
			PropertyInfo[] propertyInfo = (PropertyInfo[])parent.getData("children"); //$NON-NLS-1$
			int index = (parentItem!=null) ? parentItem.indexOf(item) : objectProperties.indexOf(item);
			item.setText(propertyInfo[index].treeItemText);
			// Only values with a non-negative id get an "id" and a dummy child, so that they can
			// be expanded. Values from NoObjectAvailableValue (-1) stay leaves.
			if (propertyInfo[index].id >= 0) {
				item.setData("id", Long.valueOf(propertyInfo[index].id)); //$NON-NLS-1$
				// Add a dummy sub-child
				TreeItem dummy = new TreeItem(item, SWT.NONE);
				dummy.setData("dummy", Boolean.valueOf(true)); //$NON-NLS-1$
			}
		}
    	
    }

    private class ObjectPropertiesSelectionListener implements SelectionListener {

        /**
         * This action selects an identifier and starts up the object references view. 
         */
        public void widgetDefaultSelected(SelectionEvent e)
        {	
        	doObjectReferences();
        }
        
        public void widgetSelected(SelectionEvent e)
        {
        }
    
    }
    
    public void doObjectReferences() {
    	// Get the selected item
        TreeItem[] selection = objectProperties.getSelection();
        if (selection != null && selection.length > 0){
	        TreeItem item = selection[0];
	        Long id = (Long)item.getData("id"); //$NON-NLS-1$
	        if (id != null && id.longValue() != 0) {
		        identifiers = new ArrayList<Long>(1);
	    		identifiers.add(id);
	    		
				// A single selected property is shown as a one-item list, starting from the first
				// page.
				size  = 1;
				doBegin(null);
	        }
        }    
    	
    }
    
    final void enableNavigationToolbar()
    {
        // Begin and Previous are offered only when start is past 0; End and Next only when items
        // lie beyond end.
        ViewFactory.enableToolbarAction(toolbar, BEGIN, start > 0);
        ViewFactory.enableToolbarAction(toolbar, END, end < size);
        ViewFactory.enableToolbarAction(toolbar, PREVIOUS, start > 0);
        ViewFactory.enableToolbarAction(toolbar, NEXT, end < size);

        if (start > 0)
        {
        	// These locals shadow the fields and only compute the range shown in the tooltip; the
        	// fields themselves are not changed.
        	int start = 0;
        	int end = start + batchSize;
        	IAction action = toolbar.get(BEGIN);
        	action.setToolTipText(Messages.format("ui.ObjectReferences.7", new Object[] {new Integer(start), new Integer(end), new Integer(size)})); //$NON-NLS-1$
        }

        if (start > 0)
        {
        	int end = start;
        	int start = end - batchSize;
        	if (start < 0)
        	{
        		start = 0;
        	}
        	IAction action = toolbar.get(PREVIOUS);
        	action.setToolTipText(Messages.format("ui.ObjectReferences.8", new Object[] {new Integer(start), new Integer(end), new Integer(size)})); //$NON-NLS-1$
        }
        if (end < size)
        {
        	int end = size;
        	int start = end - batchSize;
        	IAction action = toolbar.get(END);
        	action.setToolTipText(Messages.format("ui.ObjectReferences.9", new Object[] {new Integer(start), new Integer(end), new Integer(size)})); //$NON-NLS-1$
        }
        if (end < size)
        {
        	int start = end;
        	int end = start + batchSize;
        	if (end > size)
        	{
        		end = size;
        	}
        	IAction action = toolbar.get(NEXT);
        	action.setToolTipText(Messages.format("ui.ObjectReferences.10", new Object[] {new Integer(start), new Integer(end), new Integer(size)})); //$NON-NLS-1$
        }
		
	}

    /* Given two QName objects, compare them by
     * sorting namespace and localname separately, while
     * handling numerical keys in a human-readable way.
     */
    private int comparePropertyNames(QName propName1, QName propName2) {
        String s1 = propName1.getLocalPart();
        String s2 = propName2.getLocalPart();
        if (s1.equals(s2)) {
            // If the local names are identical, sort by namespace.
            return propName1.getNamespaceURI().compareTo(propName2.getNamespaceURI());
        }

        // Case-insensitive character order, but embedded numbers are compared numerically.
        // If no difference is found, return a lexicographic comparison.
        for (int i = 0, j = 0; i < s1.length() && j < s2.length();) {
            char ch1 = s1.charAt(i++);
            char ch2 = s2.charAt(j++);
            // Runs of digits are compared by numeric value. For example, "item2" sorts before
            // "item10". If the values are equal but the text differs, as with "07" and "7", string
            // order decides.
            if (Character.isDigit(ch1) && Character.isDigit(ch2)) {
                StringBuilder num1 = new StringBuilder(new StringBuilder().append(ch1).toString());
                StringBuilder num2 = new StringBuilder(new StringBuilder().append(ch2).toString());
                while (i < s1.length() && Character.isDigit(ch1 = s1.charAt(i))) {
                    num1.append(ch1);
                    i++;
                }
                while (j < s2.length() && Character.isDigit(ch2 = s2.charAt(j))) {
                    num2.append(ch2);
                    j++;
                }
                try {
                    double number1 = Double.parseDouble(num1.toString());
                    double number2 = Double.parseDouble(num2.toString());
                    if (number1 != number2) {
                        return (number1 < number2) ? -1 : 1;
                    }
                }
                catch (NumberFormatException ex) {
                    // fall back to string comparison
                }
                if (!num1.toString().equals(num2.toString())) {
                    return num1.toString().compareTo(num2.toString());
                }
                // else, strings are equal. Keep comparing.
            }
            else if (ch1 == ch2) {
                // Keep comparing when chars are equal.
            }
            else {
                // Differing characters are compared case-insensitively, so "b" and "B" give 0 and
                // the scan continues.
                int comp = new StringBuilder().append(ch1).toString().compareToIgnoreCase(new StringBuilder().append(ch2).toString());
                if (comp != 0) {
                    return comp;
                }
            }
        }
        // If one string is a prefix of the other, return the lexicographic
        // comparison of the full strings.
        return s1.compareTo(s2);
    }

    /**
     * Create a map of the class names, for each identifier, for the given property values.
     * 
     * @param properties the property values, each of which should include the ID of the object
     * @return a map of identifiers to class names.
     */
    private Map<Long, QName> getTypeNames(Collection<IValue> properties) {

        // Attempt to get all the types of the properties
        Set<Long> propertyIds = new HashSet<Long>(properties.size());
        for (IValue property : properties)
        {
            if (property == null){
                continue;
            }
        	long id = property.getId();
        	// Id 0 is skipped because it names no object to look up.
        	if (id != 0){
            	propertyIds.add(id);        		
        	}
        }
        Session session = ProfilerPlugin.getDefault().getSession(info);
        long ts = ((Long)references.getData("timestamp")).longValue(); //$NON-NLS-1$
		IMemoryData memoryDataOfProperties = session.getMemoryData(ts, propertyIds, false, null);
        Map<Long, QName> typeNames = new HashMap<Long, QName>();
		while (memoryDataOfProperties.next()){
            typeNames.put(memoryDataOfProperties.getIdentifier(), memoryDataOfProperties.getClassName());
        }
        return typeNames;
    }

	public void displayObjectProperties(TreeItem item)
	{
	    // Remove any existing entries
	    objectProperties.removeAll();
		TreeItemData treeData = (TreeItemData)item.getData();
		// An item without properties gets a single placeholder entry with a null value, which is
		// shown through NoObjectAvailableValue.
		if (treeData.properties == null) {
		    treeData.properties = new HashMap<String, IValue>(2);
		    treeData.properties.put(Messages.getString("ui.ObjectProperties.1"), null);
		}
	    displayObjectProperties(treeData.properties, objectProperties);
	}

	protected void displayObjectProperties(Map<String, IValue> properties, Widget parent) {
		Map<Long, QName> typeNames = getTypeNames(properties.values());

		// Sort property names -- alphabetized by localName, then by namespace.
		String[] propertyNames = properties.keySet().toArray(new String[0]);
		Arrays.sort(propertyNames, new Comparator<String>() {

		    @Override
		    public int compare(String s1, String s2) {
		    	QName qname1 = QNameUtil.memberToQName(s1);
		    	QName qname2 = QNameUtil.memberToQName(s2);	
		        return comparePropertyNames(qname1, qname2);
		    }            	
		});

		// Add each one to the tree, checking for duplicate
		// local names, in which case it must be disambiguated
		// with the namespace.
		QName previousQName = null;
		PropertyInfo[] propertyInfo = new PropertyInfo[propertyNames.length];
		for (int i=0; i<propertyNames.length; i++)
		{
			propertyInfo[i] = new PropertyInfo();
			String propertyName = propertyNames[i];
		    IValue value = properties.get(propertyName);
		    if (value == null) {
		    	value = new NoObjectAvailableValue();
		    }
		    long id = value.getId();
            propertyInfo[i].id = id;
		    String valueStr;
			switch (value.getType())
		    {
		    // Type 1 shows the class name when the lookup found one, and the bare id otherwise.
		    case IValue.TYPE_NONPRIMITIVE: // object reference
		    	{
			    	QName typeName = typeNames.get(id);
			        if (typeName != null) {
			        	valueStr = typeName + " (ID=" + id + ")";
			        } else {
			            valueStr = "ID=" + id;
			        }
			        break;
		    	}
		    case IValue.TYPE_STRING: // string
		    	{
		        	StringBuilder sb = new StringBuilder();
			        valueStr = value.getValue();
		        	// The quote character is chosen so that the value needs no escaping. Only when
		        	// both kinds of quote appear are double quotes escaped.
		        	if (valueStr.indexOf('"') == -1) {
		        		// no double quotes found: quote with double quotes
		        		sb.append('"');
		        		sb.append(valueStr);
		        		sb.append('"');
		        	} else if (valueStr.indexOf('\'') == -1) {
		        		// double quotes but no single quotes: quote with single quotes
		        		sb.append('\'');
		        		sb.append(valueStr);
		        		sb.append('\'');
		        	} else {
                        // both single and double quotes found
                        sb.append('"');
                        sb.append(valueStr.replace("\"", "\\\""));
                        sb.append('"');
		        	}
		        	if (id != 0) {
		        		sb.append(" (ID=");
		        		sb.append(id);
		            	sb.append(")");
		        	}
			        valueStr = sb.toString();
		        	break;
		    	}
		    default:
		    	valueStr = value.getValue();
		    }
		    
		    QName qname = QNameUtil.memberToQName(propertyName);
		    String shortName = qname.getLocalPart();
		    String name;
		    // Sorting puts equal local names next to each other, so comparing with the previous
		    // name is enough to find duplicates. The earlier row is then rewritten to include its
		    // namespace as well.
		    if (null != previousQName && shortName.equals(previousQName.getLocalPart()))
		    {
		    	// If there are multiple fields with the same display string, show the namespaces as well
		    	name = formatQNameWithNamespace(qname);
		    	
		    	// And ensure any previous fields with the same display string also show the namespaces
		    	if (i > 0) {
		    		propertyInfo[i-1].treeItemText[0] = formatQNameWithNamespace(previousQName);
		    	}
		    }
		    else
		    {
		    	name = shortName;
		    }
		    
		    previousQName = qname;

		    propertyInfo[i].treeItemText = new String[] {name, valueStr};
		}
		
		// Attach the child properties to the parent
		parent.setData("children", propertyInfo); //$NON-NLS-1$
		if (parent instanceof TreeItem) {
			((TreeItem)parent).setItemCount(properties.size());
		} else if (parent instanceof Tree) {
			((Tree)parent).setItemCount(properties.size());
		}
	}
	
	private String formatQNameWithNamespace(QName qname)
	{
		return new StringBuilder(String.valueOf(qname.getLocalPart())).append(" (").append(qname.getNamespaceURI()).append(")").toString();
	}
	
	/**
	 * Display the allocation trace for the selected item
	 * @param item the selected item in the tree
	 */
	private void displayAllocationTrace(TreeItem item)
	{
		// Remove any existing entries
		allocations.removeAll();
		TreeItemData d = (TreeItemData)item.getData();
        StackTrace trace = d.stackTrace;
        if (trace == null)
        {
            return;
        }
		
		// The first frame becomes the root; the remaining frames are its children.
		TreeItem root = null;
		if (trace.getLineCount() > 0)
		{
			String path = OpenSourceUtil.getPath(trace, 0, info);
			String shortPath = getShortName(path);
			root = addTraceParent(
				new String[] {
					getMethod(trace, 0),
					shortPath,
					trace.getLineNumber(0) == 0 ? "" : String.valueOf(trace.getLineNumber(0)) //$NON-NLS-1$
				},
				path, trace.getLineNumber(0));
		}
		else
		{
			root = addTraceParent(
				new String[] {Messages.getString("ui.ObjectReferences.11"), "", ""}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"",0); //$NON-NLS-1$
		}
		
		// Add the trace frames
		for (int i = 1; i < trace.getLineCount(); i++)
		{
			String path = OpenSourceUtil.getPath(trace, i, info);
			String shortPath = getShortName(path);
			addTraceChild(
				root, 
				new String[] {
					getMethod(trace, i),
					shortPath,
					trace.getLineNumber(i) == 0 ? "" : String.valueOf(trace.getLineNumber(i)) //$NON-NLS-1$
				}, path, trace.getLineNumber(i));
		}
	}
	
	private String getMethod(StackTrace stackTrace, int line)
	{
		String method = "()"; //$NON-NLS-1$
		if (stackTrace.getClassName(line) != null)
		{
			method = stackTrace.getClassName(line) + ":" + stackTrace.getFunctionName(line) + method; //$NON-NLS-1$
		}
		else if (stackTrace.getFunctionName(line) != null)
		{
			method = stackTrace.getFunctionName(line) + method;
		}
		return method;
	}

	private String getShortName(String path)
	{
		// A null or empty path is returned unchanged.
		if (path == null || path.length() == 0) return path;
		int index = path.lastIndexOf(File.separatorChar);
		return index != -1 ? path.substring(index + 1) : path;
	}

	/**
	 * Setup the allocation trace table columns and sizes
	 */
	private void setAllocationTrace()
	{
        ControlListener cl = new ControlListener
        ()
        {
            public void controlMoved(ControlEvent e)
            {
                
            }
        
            public void controlResized(ControlEvent e)
            {
                TreeColumn c = (TreeColumn) e.getSource();
                int width = c.getWidth();
                String subKey = ObjectReferences.class.getName() + "," + info.getHostName() + "," + info.getApplication(); //$NON-NLS-1$ //$NON-NLS-2$
                String key = c.getText() + ALLOCATIONS_STRING + subKey;
                preferences.setValue(key,  width);
                savePreferences();
            }
        };
		addTraceColumn(400,	false, false, SWT.LEFT, Messages.getString("ui.ObjectReferences.12"), cl); //$NON-NLS-1$
		addTraceColumn(150, true,  false, SWT.LEFT, Messages.getString("ui.ObjectReferences.13"), cl); //$NON-NLS-1$
		addTraceColumn( 50, true,  false, SWT.RIGHT, Messages.getString("ui.ObjectReferences.14"), cl); //$NON-NLS-1$
	}
	
	private void addTraceColumn(int width, boolean moveable, boolean sort, int alignment, String text, ControlListener cl)
	{
		TreeColumn item = new TreeColumn(allocations, SWT.NULL);
		item.setWidth(width);
		item.setAlignment(alignment);
		item.setMoveable(moveable);
		item.setText(text);
		item.addControlListener(cl);
	}
	
	private void setObjectPropertyColumns()
	{
		TreeColumn propertyNameColumn = ViewFactory.createColumn(objectProperties, 300, false, false, SWT.LEFT, Messages.getString("ui.ObjectReferences.28")); //$NON-NLS-1$
		ViewFactory.createColumn(objectProperties, 300, false, false, SWT.LEFT, Messages.getString("ui.ObjectReferences.29")); //$NON-NLS-1$
		objectProperties.setSortColumn(propertyNameColumn);
		objectProperties.setSortDirection(SWT.UP);
	}
	
	private TreeItem addTraceParent(String[] text, String fullPath, int line)
	{
		TreeItem item = new TreeItem(allocations, SWT.NULL);
		item.setText(text);
		item.setData("line", new Integer(line)); //$NON-NLS-1$
		item.setData("path", fullPath); //$NON-NLS-1$
		return item;
	}
	
	private void addTraceChild(TreeItem parent, String[] text, String fullPath, int line)
	{
		TreeItem item = new TreeItem(parent, SWT.NULL);
		item.setText(text);
		item.setData("line", new Integer(line)); //$NON-NLS-1$
		item.setData("path", fullPath); //$NON-NLS-1$
		item.setExpanded(true);
		parent.setExpanded(true);
	}

	/**
	 * Setup the object references table columns and sizes.
	 * Column sizes are saved whenever a column is resized.
	 */
	private void setObjectReferences()
	{
        ControlListener cl = new ControlListener
        ()
        {
            public void controlMoved(ControlEvent e)
            {
                
            }
            
            public void controlResized(ControlEvent e)
            {
                TreeColumn c = (TreeColumn) e.getSource();
                int width = c.getWidth();
                String subKey = ObjectReferences.class.getName() + "," + info.getHostName() + "," + info.getApplication(); //$NON-NLS-1$ //$NON-NLS-2$
                String key = c.getText() + REFERENCES_STRING + subKey;
                preferences.setValue(key,  width);
                savePreferences();
            }
        };
		TreeColumn c;
		c = ViewFactory.createColumn(references, 400, false, false, SWT.LEFT, Messages.getString("ui.ObjectReferences.15")); //$NON-NLS-1$
		c.addControlListener(cl);
		c = ViewFactory.createColumn(references, 100, true, false, SWT.LEFT, Messages.getString("ui.ObjectReferences.16")); //$NON-NLS-1$
		c.addControlListener(cl);
   		c = ViewFactory.createColumn(references, 50, true, false, SWT.RIGHT, Messages.getString("ui.ObjectReferences.17")); //$NON-NLS-1$
		c.addControlListener(cl);
  		c = ViewFactory.createColumn(references, 50,  true, false, SWT.RIGHT, Messages.getString("ui.ObjectReferences.19")); //$NON-NLS-1$
		c.addControlListener(cl);
		c = ViewFactory.createColumn(references, 150, true, false, SWT.RIGHT, Messages.getString("ui.ObjectReferences.30"), false, Messages.getString("ui.ObjectReferences.32")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		c.addControlListener(cl);
		c = ViewFactory.createColumn(references, 200, true, false, SWT.RIGHT, Messages.getString("ui.ObjectReferences.31"), false, Messages.getString("ui.ObjectReferences.34")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		c.addControlListener(cl);
	}
	
	final TreeItem addInstance(Tree tree, String[] data, StackTrace stackTrace, Long id, Map<String, IValue> properties)
	{
		TreeItem obj = new TreeItem(tree, SWT.VIRTUAL);
		obj.setText(data);
		obj.setData(new TreeItemData(stackTrace, properties, id));
        // One virtual child makes the item expandable before its paths are loaded.
        obj.setItemCount(1);
		return obj;
	}
	
	final void updateInstance(TreeItem tree, String[] data, StackTrace stackTrace, Set<List<INode>> shortestPaths, IMemoryData mdata)
	{
		tree.setText(data);
		int noOfShortestPaths = shortestPaths.size();
		/* Append no of Shortest paths to the display text of first node */
		if (noOfShortestPaths == 1)
		{
		    tree.setText(0, data[0]+" (" +noOfShortestPaths + " " + Messages.getString("ui.ObjectReferences.20") +")" );	//$NON-NLS-1$ //$NON-NLS-2$
		}
		else
		{
		    tree.setText(0, data[0]+" (" +noOfShortestPaths + " " + Messages.getString("ui.ObjectReferences.25") +")" );	//$NON-NLS-1$ //$NON-NLS-2$
		}
		/* iterate over the set of shortest paths and each path is a list of 
		 * nodes
		 */
		Iterator<List<INode>> spIterator = shortestPaths.iterator();
		
		/* Maps the id path of each node to its tree item; repeated
		 * references are counted on the existing entry
		 */
		HashMap<String,MapNode> objReferencesMap = new HashMap<String,MapNode>(32);
		while (spIterator.hasNext())
		{
		    List<INode> path = spIterator.next();
		    Iterator<INode> pathIterator = path.iterator();
		    TreeItem immediateParent = tree;
		    if (pathIterator.hasNext()){
		    	// The first node of each path is skipped. If it is the only node, the instance
		    	// itself is the root and gets the GC root icon.
		    	pathIterator.next();
		    	// check if this is the only node in path 
		    	if (!pathIterator.hasNext()){
		    		tree.setImage(ProfilerPlugin.getDefault().getImageStore().load(GCROOT_ICON));			    		
		    	}	
		    }
		    StringBuilder idKeyStr = new StringBuilder("");
		    while (pathIterator.hasNext()){
		        INode node = pathIterator.next();
		        long idKey = mdata.getPathMemberId(node);
		        QName memberName = mdata.getPathMemberName(node);
		        String mName = "";
		        if (memberName!= null)
		        	mName = memberName.getLocalPart();
		        String gcRootText = ""; //$NON-NLS-1$
		        // The key is the chain of ids from the top of the path, such as ":12:45". Only
		        // identical prefixes share a tree item, which merges paths that share a start.
		        idKeyStr.append(":");
		        idKeyStr.append(idKey);
		        StackTrace insStackTrace = mdata.getPathStackTrace(node);
		        MapNode mn = objReferencesMap.get(idKeyStr.toString());
    		    TreeItem child;
    		    /* check if node exists.
    		     * if Node exists, increment the count of that node.
    		     * If node doesn't exist then create a new node and add it in the hash map
    		     */
		        if (mn != null && !mdata.isTheRoot(node))
		        {
    		        mn.setCount(mn.getCount() + 1);
    		        child = mn.getTreeItem();
	            }
		        else
		        {
			        child = new TreeItem(immediateParent, SWT.VIRTUAL);
				    mn = new MapNode(child);
				    objReferencesMap.put(idKeyStr.toString(),mn);
		        }
		        if (mdata.isTheRoot(node))
		        {
		        	gcRootText = Messages.getString("ui.ObjectReferences.21");			            		
		        	child.setImage(ProfilerPlugin.getDefault().getImageStore().load(GCROOT_ICON));			    		
		        }
			    int shallowHeap = node.getShallowSize();
				String shallowHeapStr = (shallowHeap != 0) ? String.valueOf(shallowHeap): "";
                int retainedHeap = node.getRetainedHeap();
                String retainedHeapStr = (retainedHeap != 0) ? String.valueOf(retainedHeap): "";
				
			    QName instanceName = mdata.getPathInstanceName(node);
				String iName = ""; //$NON-NLS-1$
				if (instanceName != null)
				{
				    iName = instanceName
						.toString();
				}
				String displayIName = iName;
				if (!mdata.isTheRoot(node)){
				    // count is zero based so we add one.
				    if (mn.getCount() >0)
				        displayIName = displayIName + " (" + (mn.getCount() + 1) +")";
				}
				String[] treeItemDisplayText = new String[]{displayIName,
						mName, 
						String.valueOf(idKey),
						gcRootText,
						shallowHeapStr,
						retainedHeapStr};
				child.setText(treeItemDisplayText);
				child.setData(new TreeItemData(insStackTrace, node.getProperties(), new Long(idKey)));
				immediateParent = child;
	        }
	    }
	}
	
	/**
	 * Load and apply preferences
	 */
	void applyTreePreferences()
	{
        String subKey = getClass().getName() + "," + info.getHostName() + "," + info.getApplication(); //$NON-NLS-1$ //$NON-NLS-2$
        
        TreeColumn[] columns = references.getColumns();
        int count = references.getColumnCount();
        for (int i = 0; i < count; i++)
        {
            // A stored width of 0 or less means there is no saved value, so the default width is
            // kept.
            int value = preferences.getInt(columns[i].getText() + REFERENCES_STRING + subKey);
            if (value > 0)
            {
                columns[i].setWidth(value);
            }
        }
        columns = allocations.getColumns();
        count = allocations.getColumnCount();
        for (int i = 0; i < count; i++)
        {
            int value = preferences.getInt(columns[i].getText() + ALLOCATIONS_STRING + subKey);
            if (value > 0)
            {
                columns[i].setWidth(value);
            }
        }
	}

    // We need to remember the session information 
	// so that the column layout can be saved on exit using
	// connection specific data
	void setSessionInfo(Info info)
	{
		this.info = info;
        loadPreferences();
	}
	
	final int getMaxGCPaths()
	{
		return preferences.getInt("com.adobe.flash.profiler.MaxGCPaths"); //$NON-NLS-1$
	}
	
	final boolean getAllInstancePaths()
	{
		return preferences.getBoolean("com.adobe.flash.profiler.InstancePaths"); //$NON-NLS-1$
	}

	static void showObjectReferences(IViewPart parent, Info info, long ts, List<Long> identifiers, String labelText, Object tItem)
	{
	    // We may have been called erroneously.
	    if (identifiers == null || identifiers.size() == 0){
	        return;
	    }
		Session session = ProfilerPlugin.getDefault().getSession(info);
		
		// Get (and open if necessary) the object references viewer for the application
		ObjectReferences view = ((ObjectReferences)ViewFactory.showView(parent, "com.adobe.flash.profiler.ui.ObjectReferences", info, labelText)); //$NON-NLS-1$
		if (view != null)
		{
			view.setSessionInfo(info);
			// Setup the columns and restore any saved sizes for them
			view.applyTreePreferences();
			// When called from within this view, the paging state stays as the navigation actions
			// set it. When called from another view, paging resets to the first page.
			if (parent != view)
			{
			    // If called from another view, then update the identifiers
			    view.identifiers = identifiers;
			    view.size = identifiers.size();
			    view.start = 0;
			    view.end   = view.start + view.batchSize;
			}
			// Refresh the object references
			new ObjectReferences.Controller(Messages.getString("ui.ObjectReferences.18"), view, session, ts, identifiers, labelText, (tItem == null) ? view.references : tItem); //$NON-NLS-1$
		}
	}
	
	static class TreeItemData
	{
		private final StackTrace	stackTrace;
		private Map<String, IValue>  properties;
		private Long id;

		TreeItemData(StackTrace stackTrace, Map<String, IValue> properties, Long id)
		{
			this.stackTrace = stackTrace;
			this.properties = properties;
			this.id = id;
		}
		Long getIdentifier() {
			return id;
		}
	}
	
	/**
	 * Persist these preferences between sessions.
	 */
	@Override
	protected KeyInfo[] getPreferenceKeyInfo()
	{
		// The keys are built once, on the first call. Column titles and connection info at that
		// moment define the keys.
		if (keys == null)
		{
			TreeColumn[] refColumns = references.getColumns();
			TreeColumn[] allocColumns = allocations.getColumns();
			int refCount = references.getColumnCount();
			int allocCount = allocations.getColumnCount();
			String className = getClass().getName();
			keys = new KeyInfo[refCount + allocCount];
			String subKey = className + "," + info.getHostName() + "," + info.getApplication(); //$NON-NLS-1$ //$NON-NLS-2$

			for (int i = 0; i < refCount; i++)
			{
				String key = refColumns[i].getText() + REFERENCES_STRING + subKey;
				String substitute = refColumns[i].getText() + REFERENCES_STRING + className;
				keys[i] = new KeyInfo(key, substitute, String.class);
			}
			for (int i = 0; i < allocCount; i++)
			{
				String key = allocColumns[i].getText() + ALLOCATIONS_STRING + subKey;
				String substitute = allocColumns[i].getText() + ALLOCATIONS_STRING + className;
				keys[refCount + i] = new KeyInfo(key, substitute, String.class);
			}
		}
		return keys;
	}
}
