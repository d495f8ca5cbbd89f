/*
 * Fully qualified ActionScript type names, held as Java string constants so other code can compare
 * or build type names without spelling them inline. Most values are single class names from the
 * flash, flashx, mx and spark packages. A few values are package prefixes ending in a dot, two are
 * arrays that group names, and a small set holds fragments of ActionScript source text or bare
 * names with no package. Because the interface extends IASLanguageConstants and
 * IMXMLTypeConstants, any type that implements or extends it sees their constants alongside these
 * under one name. Every member is a compile-time constant except the two arrays.
 */
package com.adobe.flash.editorcore.contentassist;

import com.adobe.flexbuilder.codemodel.common.IASLanguageConstants;
import com.adobe.flexbuilder.codemodel.mxml.IMXMLTypeConstants;

/**
 * Declares only fields and no methods, so implementing it adds no obligations; each field is
 * implicitly public, static and final even where the modifiers are written out. A field declared
 * here with the same name as one in either parent interface would hide the inherited one for code
 * that reaches it through this interface.
 */
public interface ITypeConstants extends IASLanguageConstants, IMXMLTypeConstants
{	
	/**
	 * Matrix and ColorTransform name flash.geom classes, not framework ones. Both values also
	 * appear as literals in fxgClasses, which does not read these fields, so a change here must be
	 * repeated there.
	 */
	public static final String Matrix = "flash.geom.Matrix";
	/**
	 * The filter names in this group all sit in spark.filters. The mx.effects names Blur and Glow
	 * further down are effects, a different type from BlurFilter and GlowFilter.
	 */
	public static final String ColorMatrixFilter = "spark.filters.ColorMatrixFilter";
    //Gradient Glow
    public static final String GradientGlowFilter = "spark.filters.GradientGlowFilter";
    //Glow
    public static final String GlowFilter = "spark.filters.GlowFilter";
    //Gradient Bevelfilter
    public static final String GradientBevelFilter = "spark.filters.GradientBevelFilter";
    //Bevelfilter
    public static final String BevelFilter = "spark.filters.BevelFilter";
	//Blur Filter
	public static final String BlurFilter = "spark.filters.BlurFilter";
	//Drop shadow
	public static final String DropShadowFilter = "spark.filters.DropShadowFilter";
    //ColorTransform
    public static final String ColorTransform = "flash.geom.ColorTransform";
    /**
     * AbstractService is the only name from mx.rpc in this interface.
     */
    public static final String AbstractService = "mx.rpc.AbstractService";
	
    /**
     * Names with no Halo or Spark prefix give no hint of their framework. Accordion, Box, Canvas
     * and the other containers in this stretch are mx classes, so read the value rather than
     * guessing it from the field name.
     */
    public static final String Accordion = "mx.containers.Accordion";
    
    public static final String AdvancedDataGrid = "mx.controls.AdvancedDataGrid";
    
    public static final String AdvancedDataGridColumn = "mx.controls.advancedDataGridClasses.AdvancedDataGridColumn";
	
    public static final String Alert = "mx.controls.Alert";

	/**
     * <code>mx.core.Application.Application</code>
     */
    public static final String HaloApplication = "mx.core.Application";
    
    public static final String ApplicationControlBar = "mx.containers.ApplicationControlBar";
    
    public static final String ArrayCollection = "mx.collections.ArrayCollection";
	
    public static final String BitmapFill = "mx.graphics.BitmapFill";
    
    public static final String Box = "mx.containers.Box";
    
    public static final String Blur = "mx.effects.Blur";
	
    /**
    *   mx.controls.Button
    *
    */
   public static final String HaloButton = "mx.controls.Button";
   
	/**
    *  
    *  mx.controls.ButtonBar
    */
   public static final String HaloButtonBar = "mx.controls.ButtonBar";
   
    /**
     * The Halo prefix on HaloCheckBox and HaloComboBox marks an mx class whose simple name is
     * shared by a Spark class, here SparkCheckBox and SparkComboBox further down; HaloButton and
     * SparkButton pair the same way.
     */
    public static final String Canvas = "mx.containers.Canvas";
    
    public static final String HaloCheckBox = "mx.controls.CheckBox";
    
    public static final String HaloComboBox = "mx.controls.ComboBox";
    
    public static final String CompositeEffect = "mx.effects.CompositeEffect";
	
    public static final String ConstraintColumn = "mx.containers.utilityClasses.ConstraintColumn";
    
    public static final String ConstraintRow = "mx.containers.utilityClasses.ConstraintRow";
    
    public static final String ContainerMovieClip = "mx.flash.ContainerMovieClip";
    
    public static final String ControlBar = "mx.containers.ControlBar";
    
    public static final String DataGrid = "mx.controls.DataGrid";
    
    public static final String DataGridColumn = "mx.controls.dataGridClasses.DataGridColumn";
	
    /**
     * DataGroup is a Spark name placed among mx ones, because the fields are not grouped by
     * framework.
     */
    public static final String DataGroup = "spark.components.DataGroup";
	
    public static final String DateField = "mx.controls.DateField";
	
    public static final String DisplayObject = "flash.display.DisplayObject";
	
    /**
     * HaloEffect has no Spark-prefixed counterpart in this interface, unlike HaloButton with
     * SparkButton.
     */
    public static final String HaloEffect = "mx.effects.Effect";

    public static final String FlexGlobals = "mx.core.FlexGlobals";

    public static final String Form = "mx.containers.Form";
    
    public static final String FormHeading = "mx.containers.FormHeading";
    
    public static final String FormItem = "mx.containers.FormItem";
    
    public static final String GridItem = "mx.containers.GridItem";
    
    public static final String GridRow = "mx.containers.GridRow";
    
    /**
     * GroupingCollection and GroupingCollection2 are distinct strings, so one never equals the
     * other even though one name is a prefix of the other.
     */
    public static final String GroupingCollection = "mx.collections.GroupingCollection";
    
    public static final String GroupingCollection2 = "mx.collections.GroupingCollection2";
    
    public static final String Grouping = "mx.collections.Grouping";
    
    public static final String GroupingField = "mx.collections.GroupingField";
    
    /**
     * <code>mx.collections.ICollectionView.ICollectionView</code>
     */
    public static final String ICollectionView = "mx.collections.ICollectionView";
    
    /**
     * <code>mx.controls.listClasses.IDropInListItemRenderer</code>
     */
    public static final String IDropInListItemRenderer = "mx.controls.listClasses.IDropInListItemRenderer";
    
    /**
     * <code>mx.effects.IEffect.IEffect</code>
     */
    public static final String IEffect = "mx.effects.IEffect";
    
    /**
     * <code>mx.graphics.IFill.IFill</code>
     */
    public static final String IFill = "mx.graphics.IFill";
    
    /**
     * <code>mx.managers.IFocusManagerComponent.IFocusManagerComponent</code>
     */
    public static final String IFocusManagerComponent = "mx.managers.IFocusManagerComponent";
    
    /**
     * <code>mx.controls.Image.Image</code>
     */
    public static final String Image = "mx.controls.Image";
    
    /**
     * <code>mx.core.INavigatorContent.INavigatorContent</code>
     */
    public static final String INavigatorContent = "mx.core.INavigatorContent";
    
    /**
     * <code>mx.graphics.IStroke.IStroke</code>
     */
    public static final String IStroke = "mx.graphics.IStroke";
    
    /**
     * <code>mx.styles.IStyleClient.IStyleClient</code>
     */
    public static final String IStyleClient = "mx.styles.IStyleClient";
    
    /**
     * ItemRenderer is the Spark class in supportClasses. The three MX-prefixed renderers further
     * down are the mx ones.
     */
    public static final String ItemRenderer = "spark.components.supportClasses.ItemRenderer";
	
    /**
     * Glow is the mx.effects effect; the GlowFilter constant near the top is the spark.filters
     * class.
     */
    public static final String Glow = "mx.effects.Glow";
    
    public static final String Grid = "mx.containers.Grid";
    
    public static final String HBox = "mx.containers.HBox";
    
    public static final String HDividedBox = "mx.containers.HDividedBox";
    
    public static final String HRule = "mx.controls.HRule";
    
    public static final String Label = "mx.controls.Label";
    /**
     * LayoutContainer sits in mx.core, not mx.containers like its neighbours.
     */
    public static final String LayoutContainer = "mx.core.LayoutContainer";
    
    /**
     * <code>mx.charts.Legend.Legend</code>
     */
    public static final String Legend = "mx.charts.Legend";
    
    /**
     * <code>mx.graphics.LinearGradient.LinearGradient</code>
     */
    public static final String LinearGradient = "mx.graphics.LinearGradient";
    
    /**
     * <code>mx.graphics.LinearGradientStroke.LinearGradientStroke</code>
     */
    public static final String LinearGradientStroke = "mx.graphics.LinearGradientStroke";
    
    /**
     * <code>mx.controls.listClasses.ListBase.ListBase</code>
     */
    public static final String HaloListBase = "mx.controls.listClasses.ListBase";
    
    /**
     * <code>mx.controls.LinkBar.LinkBar</code>
     */
    public static final String LinkBar = "mx.controls.LinkBar";
    
    /**
     * <code>mx.modules.Module.Module</code>
     */
    public static final String Module = "mx.modules.Module";
    
    /**
     * <code>mx.modules.ModuleLoader.ModuleLoader</code>
     */
    public static final String ModuleLoader = "mx.modules.ModuleLoader";
    
    /**
     * <code>mx.effects.Parallel.Parallel</code>
     */
    public static final String Parallel = "mx.effects.Parallel";
    
    /**
     * <code>mx.containers.Panel.Panel</code>
     */
    public static final String HaloPanel = "mx.containers.Panel";
    
    /**
     * <code>mx.states.RemoveChild.RemoveChild</code>
     */
    public static final String RemoveChild = "mx.states.RemoveChild";
    
    /**
     * <code>mx.controls.RichTextEditor.RichTextEditor</code>
     */
    public static final String RichTextEditor = "mx.controls.RichTextEditor";
    
    /**
     * <code>mx.effects.Rotate.Rotate</code>
     */
    public static final String Rotate = "mx.effects.Rotate";
    
    /**
     * <code>mx.effects.Sequence.Sequence</code>
     */
    public static final String Sequence = "mx.effects.Sequence";
    
    /**
     * <code>mx.effects.SetPropertyAction.SetPropertyAction</code>
     */
    public static final String SetPropertyAction = "mx.effects.SetPropertyAction";
    
    /**
     * <code>mx.graphics.SolidColor.SolidColor</code>
     */
    public static final String SolidColor = "mx.graphics.SolidColor";
    
    /**
     * <code>mx.graphics.SolidColorStroke.SolidColorStroke</code>
     */
    public static final String SolidColorStroke = "mx.graphics.SolidColorStroke";
    
    /**
     * <code>mx.core.SoundAsset.SoundAsset</code>
     */
    public static final String SoundAsset = "mx.core.SoundAsset";
    
    /**
     * <code>mx.effects.SoundEffect.SoundEffect</code>
     */
    public static final String SoundEffect = "mx.effects.SoundEffect";
    
    /**
     * <code>mx.controls.SWFLoader.SWFLoader</code>
     */
    public static final String SWFLoader = "mx.controls.SWFLoader";
    
    /**
     * <code>mx.controls.TabBar.TabBar</code>
     */
    public static final String TabBar = "mx.controls.TabBar";
    
    /**
     * <code>mx.containers.TabNavigator.TabNavigator</code>
     */
    public static final String TabNavigator = "mx.containers.TabNavigator";
    
    /**
     * <code>mx.controls.Text.Text</code>
     */
    public static final String Text = "mx.controls.Text";
    
    /**
     * <code>mx.controls.TextInput.TextInput</code>
     */
    public static final String HaloTextInput = "mx.controls.TextInput";
    
    /**
     * <code>mx.containers.TitleWindow.TitleWindow</code>
     */
    public static final String TitleWindow = "mx.containers.TitleWindow";
    
    /**
     * <code>mx.controls.ToggleButtonBar.ToggleButtonBar</code>
     */
    public static final String ToggleButtonBar = "mx.controls.ToggleButtonBar";
    
    /**
     * <code>mx.geom.Transform.Transform</code>
     */
    public static final String Transform = "mx.geom.Transform";
    
    /**
     * <code>mx.controls.Tree.Tree</code>
     */
    public static final String Tree = "mx.controls.Tree";
    
    /**
     * <code>mx.core.UIComponent.UIComponent</code>
     */
    public static final String UIComponent = "mx.core.UIComponent";
    
    /**
     * <code>mx.flash.UIMovieClip.UIMovieClip</code>
     */
    public static final String UIMovieClip = "mx.flash.UIMovieClip";
    
    /**
     * <code>mx.containers.VBox.VBox</code>
     */
    public static final String VBox = "mx.containers.VBox";
    
    /**
     * <code>mx.containers.VDividedBox.VDividedBox</code>
     */
    public static final String VDividedBox = "mx.containers.VDividedBox";
    
	/**
	 * ViewStack and VRule resume the mx names after the javadoc-annotated block.
	 */
	public static final String ViewStack = "mx.containers.ViewStack";
	
	public static final String VRule = "mx.controls.VRule";
    
    /**
     * <code>mx.charts.AreaChart.AreaChart</code>
     */
    public static final String AreaChart = "mx.charts.AreaChart";
    
    /**
     * <code>mx.charts.BarChart.BarChart</code>
     */
    public static final String BarChart = "mx.charts.BarChart";
    /**
     * <code>mx.charts.BubbleChart.BubbleChart</code>
     */
    public static final String BubbleChart = "mx.charts.BubbleChart";
    
    /**
     * <code>mx.charts.ColumnChart.ColumnChart</code>
     */
    public static final String ColumnChart = "mx.charts.ColumnChart";
    
    /**
     * <code>mx.charts.LineChart.LineChart</code>
     */
    public static final String LineChart = "mx.charts.LineChart";
    
    /**
     * <code>mx.charts.PieChart.PieChart</code>
     */
    public static final String PieChart = "mx.charts.PieChart";
    
    /**
     * <code>mx.charts.PlotChart.PlotChart</code>
     */
    public static final String PlotChart = "mx.charts.PlotChart";
    
    /**
     * mx_graphics_package and flex_graphics_package hold the same text, so either one appended to
     * a simple name gives the same result. For example, flex_graphics_package + "SolidColor"
     * equals the SolidColor value "mx.graphics.SolidColor".
     */
    public static final String mx_graphics_package = "mx.graphics.";    
    public static final String flex_graphics_package = "mx.graphics.";
	/**
	 * Appending "RemoveChild" to this prefix gives "mx.states.RemoveChild", the value of
	 * RemoveChild.
	 */
	public static final String mx_states_package = "mx.states.";

    /**
     * DefaultComplexItemRenderer and DefaultItemRenderer use this prefix by its simple name in
     * their initializers. It must stay declared above them, since an interface field initializer
     * may not name a field declared later.
     */
    public static final String wireframe_skins_package = "spark.skins.wireframe.";
    /**
     * spark_primitives_package + "Path" gives "spark.primitives.Path", the Path value. The
     * pathSegments and supportClasses names sit one package deeper, so this prefix plus a simple
     * name does not produce them.
     */
    public static final String spark_primitives_package = "spark.primitives.";
    
	public static final String Graphic = "spark.primitives.Graphic";
	/**
	 * GraphicElement lives in spark.primitives.supportClasses, not in spark.primitives beside
	 * Graphic.
	 */
	public static final String GraphicElement = "spark.primitives.supportClasses.GraphicElement";
	public static final String Group = "spark.components.Group";
	public static final String HGroup = "spark.components.HGroup";
	public static final String VGroup = "spark.components.VGroup";
    public static final String TileGroup = "spark.components.TileGroup";
	public static final String Path = "spark.primitives.Path";
	public static final String Line = "spark.primitives.Line";
	public static final String Rect = "spark.primitives.Rect";
	public static final String Ellipse = "spark.primitives.Ellipse";
	/**
	 * GradientBase and GradientEntry are mx.graphics names even though they sit among the Spark
	 * primitives.
	 */
	public static final String GradientBase = "mx.graphics.GradientBase";
	public static final String GradientEntry = "mx.graphics.GradientEntry";
    public static final String RichText = "spark.components.RichText";
    /**
     * TextBase is in spark.components.supportClasses, while TextGraphicElement on the next line is
     * in spark.primitives.supportClasses.
     */
    public static final String TextBase = "spark.components.supportClasses.TextBase";
	public static final String TextGraphicElement = "spark.primitives.supportClasses.TextGraphicElement";
	public static final String BitmapImage = "spark.primitives.BitmapImage";
	public static final String FilledElement = "spark.primitives.supportClasses.FilledElement";
	public static final String StrokedElement   = "spark.primitives.supportClasses.StrokedElement";
	/**
	 * All five segment names share the spark.primitives.pathSegments. prefix, which has no prefix
	 * constant of its own.
	 */
	public static final String PathSegment = "spark.primitives.pathSegments.PathSegment";
	public static final String MoveSegment = "spark.primitives.pathSegments.MoveSegment";
	public static final String LineSegment = "spark.primitives.pathSegments.LineSegment";
	public static final String CubicBezierSegment = "spark.primitives.pathSegments.CubicBezierSegment";
	public static final String CloseSegment = "spark.primitives.pathSegments.CloseSegment";
	public static final String QuadraticBezierSegment = "spark.primitives.pathSegments.QuadraticBezierSegment";
	
	// For container 
	public static final String BorderContainer = "spark.components.BorderContainer";
	
	/**
	 * IVisualElementContainer is an mx.core name, while IViewport on the next line is in
	 * spark.core.
	 */
	public static final String IVisualElementContainer = "mx.core.IVisualElementContainer";
	
	public static final String IViewport = "spark.core.IViewport";

    //Renderers
   public static final String MXAdvancedDataGridItemRenderer = "mx.controls.advancedDataGridClasses.MXAdvancedDataGridItemRenderer";
   /**
    * These renderer names each sit in the classes package of their own control: dataGridClasses,
    * treeClasses and, one line up, advancedDataGridClasses.
    */
   public static final String MXDataGridItemRenderer = "mx.controls.dataGridClasses.MXDataGridItemRenderer"; 
   public static final String MXTreeItemRenderer = "mx.controls.treeClasses.MXTreeItemRenderer";
    
    //Spark components
    public static final String SparkButton = "spark.components.Button";
    public static final String SparkButtonBar = "spark.components.ButtonBar";
    public static final String SparkCheckBox = "spark.components.CheckBox";
    /**
     * SkinnableComponent and SkinnableContainerBase are in supportClasses, while
     * SkinnableContainer and SkinnableDataContainer are directly in spark.components.
     */
    public static final String SkinnableComponent = "spark.components.supportClasses.SkinnableComponent";
    public static final String SkinnableContainer = "spark.components.SkinnableContainer";
    public static final String SkinnableContainerBase = "spark.components.supportClasses.SkinnableContainerBase" ;
    public static final String SkinnableDataContainer = "spark.components.SkinnableDataContainer";
    /**
     * SparkFade and SparkMove are effects from spark.effects placed among the component names.
     */
    public static final String SparkFade = "spark.effects.Fade";
    public static final String SparkHScrollBar = "spark.components.HScrollBar";
    public static final String SparkHSlider = "spark.components.HSlider";
    public static final String SparkLabel = "spark.components.Label";
    public static final String SparkList = "spark.components.List";
    /**
     * SparkListBase is the Spark counterpart of HaloListBase; the two differ only in their leading
     * package.
     */
    public static final String SparkListBase = "spark.components.supportClasses.ListBase";
    public static final String SparkDropDownList = "spark.components.DropDownList";
    public static final String SparkComboBox = "spark.components.ComboBox";
    public static final String SparkMove = "spark.effects.Move";
    public static final String SparkNumericStepper = "spark.components.NumericStepper";
	/**
	 * NavigatorContent is the Spark class; INavigatorContent above is the mx.core interface.
	 */
	public static final String NavigatorContent = "spark.components.NavigatorContent";
    public static final String SparkPanel = "spark.components.Panel";
    public static final String SparkSlider = "spark.components.supportClasses.Slider";
    public static final String Spinner = "spark.components.Spinner";
    /**
     * Joining two constants is itself a compile-time constant, giving
     * "spark.skins.wireframe.DefaultComplexItemRenderer". Like every String constant here, it is
     * inlined into the code that references it, so those classes must be recompiled after a
     * change.
     */
    public static final String DefaultComplexItemRenderer = wireframe_skins_package + "DefaultComplexItemRenderer";
    public static final String DefaultItemRenderer = wireframe_skins_package + "DefaultItemRenderer";
	
	public static final String SparkResize = "spark.effects.Resize";
    /**
     * SparkRotate is spark.effects.Rotate; the unprefixed Rotate field is mx.effects.Rotate.
     */
    public static final String SparkRotate = "spark.effects.Rotate";
    public static final String SparkScrollBar = "spark.components.supportClasses.ScrollBar";
    public static final String Scroller = "spark.components.Scroller";
    /**
     * SetAction and CallAction are spark.effects classes; SetPropertyAction above is the
     * mx.effects one.
     */
    public static final String SetAction = "spark.effects.SetAction";
	public static final String CallAction = "spark.effects.CallAction";
    public static final String SparkTextInput = "spark.components.TextInput";
    public static final String VideoDisplay = "spark.components.VideoDisplay";
    public static final String VideoPlayer = "spark.components.VideoPlayer";
    public static final String TrackBase = "spark.components.supportClasses.TrackBase";
	public static final String TextArea = "spark.components.TextArea";
    public static final String SparkVScrollBar = "spark.components.VScrollBar";
    public static final String SparkVSlider = "spark.components.VSlider";
    /**
     * VSlider holds the same string as SparkVSlider on the line above, so a comparison against
     * either field matches the same type.
     */
    public static final String VSlider = "spark.components.VSlider";
    public static final String SparkWindowedApplication = "spark.components.WindowedApplication";
    /**
     * Range and TrackBase are in spark.components.supportClasses, like SparkSlider and
     * SparkScrollBar.
     */
    public static final String Range = "spark.components.supportClasses.Range";
    
    public static final String SparkRadioButton = "spark.components.RadioButton";
    
    /**
     * SparkRadioButtonGroup is not in SPARK_COMPONENTS, although SparkRadioButton is.
     */
    public static final String SparkRadioButtonGroup = "spark.components.RadioButtonGroup";
    
    public static final String SparkToggleButton = "spark.components.ToggleButton";
    
    /**
     * The Animate family all live in spark.effects. Move3D is declared here but not listed in
     * SPARK_COMPONENTS, while the other five are.
     */
    public static final String Animate = "spark.effects.Animate";
    public static final String Animate3D = "spark.effects.Animate3D";
    public static final String AnimateColor = "spark.effects.AnimateColor";
    public static final String AnimateFilter= "spark.effects.AnimateFilter";
    public static final String Rotate3D= "spark.effects.Rotate3D";
    public static final String Move3D= "spark.effects.Move3D";
    
    /**
     * The easing interface and the Sine, Power and Linear easing classes are all under
     * spark.effects.easing.
     */
    public static final String SparkEaser ="spark.effects.easing.IEaser";
    /**
     * Sine, Power and Linear are easing classes, not types that implement SparkEaser by anything
     * shown here; only the package they share is documented above.
     */
    public static final String Sine="spark.effects.easing.Sine";
    public static final String Power="spark.effects.easing.Power";
    public static final String Linear="spark.effects.easing.Linear";
    
    /**
     * Membership is explicit. Many Spark constants, such as SparkLabel, SparkComboBox,
     * SparkDropDownList, Group and VideoPlayer, are absent, so a check against this array is false
     * for them. The first entry is a literal with no field of its own, and the array holds effect
     * names such as SparkFade and Animate as well as components.
     */
    public static final String[] SPARK_COMPONENTS = 
    {
    	"spark.components.Application",
		BorderContainer,
		SparkButton,
		SparkButtonBar,
		SparkCheckBox,
		SkinnableComponent,
		SkinnableContainer,
		SkinnableDataContainer,
		SparkFade,
		SparkHScrollBar,
		SparkHSlider,
		SparkList,
		SparkMove,
		SparkNumericStepper,
		SparkResize,
		SparkRotate,
		SparkScrollBar,
		SparkTextInput,
		SparkVScrollBar,
		SparkRadioButton,
		SparkToggleButton,
		SparkVSlider,
		SparkSlider,
		TextArea,
		Scroller,
		SparkPanel,
        Spinner,
        DefaultComplexItemRenderer,
        SparkListBase,
        DefaultItemRenderer,
        Range,
        TrackBase,
        Animate3D,
        Animate,
        AnimateColor,
        AnimateFilter,
        Rotate3D
    };
    
	/**
	 * Skin is the supportClasses base name, and SparkSkin is in spark.skins.
	 */
	public static final String Skin = "spark.components.supportClasses.Skin";
	
    public static final String SparkSkin = "spark.skins.SparkSkin";

    /**
     * SparkSkinForHalo sits in mx.skins.spark, an mx package, despite the Spark in its name.
     */
    public static final String SparkSkinForHalo = "mx.skins.spark.SparkSkinForHalo";
    
	public static final String RichEditableText = "spark.components.RichEditableText";
	
	/**
	 * SWFController is the only package-qualified name here outside the flash, flashx, mx and
	 * spark packages.
	 */
	public static final String SWFController = "com.adobe.flashcatalyst.components.SWFController";
	
	/**
	 * These two and MyFlexContentHolder are bare names with no package, so they never equal any
	 * package-qualified constant in this interface.
	 */
	public static final String FlashComponentPlaceholder = "FlashComponentPlaceholder";
	public static final String FlashContainerPlaceholder = "FlashContainerPlaceholder";
	
	public static final String MyFlexContentHolder = "MyFlexContentHolder";
	
	/**
	 * FlexContentHolder is the qualified mx.flash name and a distinct string from the bare
	 * MyFlexContentHolder above.
	 */
	public static final String FlexContentHolder = "mx.flash.FlexContentHolder";
	
	/**
	 * This is the base class for flow elements in RichText - i.e. SpanElement, ParagraphElement etc 
	 */
	public static final String FlowElement = "flashx.textLayout.elements.FlowElement";
	
	/**
	 * This is the base class for layouts
	 */
	public static final String LayoutBase = "spark.layouts.supportClasses.LayoutBase";
	
	/**
	 * Default layout used by Group
	 */
	public static final String BasicLayout = "spark.layouts.BasicLayout";
	
	/**
	 * Default layout used by HGroup
	 */
	public static final String HorizontalLayout = "spark.layouts.HorizontalLayout";
	
	/**
	 * Default layout used by VGroup
	 */
	public static final String VerticalLayout = "spark.layouts.VerticalLayout";

    /**
     * Default layout used by TileGroup
     */
    public static final String TileLayout = "spark.layouts.TileLayout";

	/**
	 * Default layout used by Buttonbar
	 */
	public static final String ButtonBarHorizontalLayout = "spark.components.supportClasses.ButtonBarHorizontalLayout";
	
	/**
	 * Opening text of an ActionScript class named xxFSxx that extends flash.display.MovieClip,
	 * left open at the brace. CLASS_END supplies the matching brace, so text placed between the
	 * two forms one class body.
	 */
	public static final String CLASS_DECL = "class xxFSxx extends flash.display.MovieClip{";
	public static final String CLASS_END = "}";
	/**
	 * Contains dollar signs, so it cannot equal any of the dotted package names or prefixes in
	 * this interface.
	 */
	public static final String DEFAULT_PACKAGE = "$dp$";
	/**
	 * The ActionScript keyword this, held as a string rather than as a type name.
	 */
	public static final String THIS_CLASS = "this";
	/**
	 * The class name is also written into the CLASS_DECL literal, so both must change together to
	 * stay equal.
	 */
	public static final String FRAMESCRIPT_CLASS = "xxFSxx";
	
	/**
	 * Each entry is a literal rather than a reference to the matching field, so changing a field
	 * above leaves this array as it is. RadialGradient and RadialGradientStroke appear only here,
	 * with no field of their own. The entries mix mx.graphics, mx.geom, spark.primitives,
	 * spark.components, flash.geom and spark.filters names.
	 */
	public static final String[] fxgClasses = {
		"mx.graphics.BitmapFill",
		"mx.graphics.GradientEntry",
		"mx.graphics.LinearGradient",
		"mx.graphics.LinearGradientStroke",
		"mx.graphics.RadialGradient",
		"mx.graphics.RadialGradientStroke",
		"mx.graphics.SolidColor",
		"mx.graphics.SolidColorStroke",
		"mx.geom.Transform",
		"spark.primitives.BitmapImage",
		"spark.primitives.pathSegments.CloseSegment",
		"spark.primitives.Ellipse",
		"spark.components.Group",
		"spark.primitives.Line",
		"spark.primitives.pathSegments.LineSegment",
		"spark.primitives.pathSegments.MoveSegment",
		"spark.primitives.Path",
		"spark.primitives.Rect",
		"spark.components.RichText",
		"flash.geom.Matrix",
		"flash.geom.ColorTransform",
        "spark.filters.DropShadowFilter",
        "spark.filters.BlurFilter",
        "spark.filters.BevelFilter",
        "spark.filters.GradientBevelFilter",
        "spark.filters.GlowFilter",
        "spark.filters.GradientGlowFilter",
        "spark.filters.ColorMatrixFilter",
        "spark.filters.GlowFilter"
	};
}
