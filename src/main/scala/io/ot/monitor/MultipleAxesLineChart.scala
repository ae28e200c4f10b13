/*
 * Overlays several XY charts in one pane so that each group of series gets its own right-hand Y
 * axis while all of them follow the base chart's X range. A crosshair and a popup follow the mouse
 * and show each visible series' value at the cursor, with interpolation between points. addSeries
 * records every series twice. It goes by name in transactions or requests (field to chart key and
 * series), and by chart in chartDataMap (colour, stroke, dash pattern). getLegend and getControls
 * read both through config. The checkboxes from getControls add or remove series and move charts
 * in and out of backgroundCharts, and every such change re-stacks the children through
 * rebuildChart.
 */
package io.ot.monitor

import scala.collection.mutable.{Map, Set, Buffer, ArrayBuffer}
import scala.collection.mutable.LinkedHashMap
import de.jensd.fx.glyphs.GlyphsDude
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon

import javafx.collections.{FXCollections, ObservableList}
import javafx.scene.control.CheckBox
import javafx.scene.Cursor
import javafx.scene.chart._
import javafx.scene.image.WritableImage
import javafx.scene.layout.{StackPane, AnchorPane, VBox, HBox, Pane, GridPane, FlowPane}
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.shape.{Line, Circle}
import javafx.geometry.{Insets, Pos}
import javafx.scene.paint.Color
import javafx.geometry.Side
import javafx.event.ActionEvent
import javafx.scene.input.MouseEvent
import javafx.scene.control.{ToolBar, Tooltip}
import javafx.stage.FileChooser
import javax.imageio.ImageIO
import javafx.embed.swing.SwingFXUtils

/**
 * Stacks the base chart and background charts in one StackPane. Each background chart keeps its
 * own right-side Y axis and shares the base X range. Call init before using any
 * other member.
 */
class MultipleAxesLineChart extends StackPane {
  /**
   * Order matters: it sets the stacking order and, through indexOf, how far right each chart's Y
   * axis is shifted. The listener installed in init rebuilds the pane on every add or remove.
   */
  val backgroundCharts : ObservableList[XYChart[Number, Number]] = FXCollections.observableArrayList()
  /**
   * Written by init and addSeries with the colour each chart was created with.
   */
  val chartColorMap : Map[XYChart[_,_], Color] = Map()
  /**
   * One tuple per series added to a chart, in insertion order: colour, series, initial visibility
   * flag, stroke width and dash pattern. config and the popup find a series' style here by
   * matching the series object.
   */
  val chartDataMap : LinkedHashMap[XYChart[_,_], Buffer[(Color, XYChart.Series[Number, Number], Boolean, Double, String)]]= LinkedHashMap()
  /**
   * Every Y axis gets this fixed width so that the offset (yAxisWidth + yAxisSeparation) * index
   * places the background axes side by side, 80 px apart.
   */
  val yAxisWidth = 60.0
  /**
   * Transparent overlay holding the popup and the crosshair lines. rebuildChart always re-adds it
   * last, so it sits above every chart.
   */
  private var detailsWindow : AnchorPane = null
  private val yAxisSeparation = 20.0
  
  val fields = Set[String]()  //все поля для выбора
  val charts = Map[String, XYChart[Number, Number]]() // все графики (включая основной)
  /**
   * The first tuple element is the key into charts, which config uses to find the chart and its
   * style entry.
   */
  val transactions : LinkedHashMap[String, Map[String, Tuple2[String, XYChart.Series[Number, Number]]]] = LinkedHashMap() // серии: транзакция -> поле
  /**
   * The outer key is the master argument of addSeries. getLegend and getControls look it up with
   * transaction names, so a request appears only under the transaction whose name equals its
   * master.
   */
  val requests : LinkedHashMap[String, LinkedHashMap[String, Map[String, Tuple2[String, XYChart.Series[Number, Number]]]]] = LinkedHashMap() // серии запросов: транзакция -> запрос -> поле

  /**
   * Null until init runs. Most members dereference it.
   */
  var baseChart : LineChart[Number, Number] = _
  /**
   * Also used by styleChartLine for the first line of every chart, not only the base chart.
   */
  var strokeWidth = 1.0  
  var lineColor : Color = _ 
  /**
   * addSeries appends to it on every call, including repeated field names.
   */
  val lseries = Buffer[Series]()
  
  /**
   * The order matters. detailsWindow must exist before bindMouseEvents and rebuildChart add it to
   * the children, and the listener must be in place before any background chart is added. The base
   * chart needs at least one series, because its first series is read into chartDataMap.
   */
  def init(baseChart: LineChart[Number, Number], lineColor : Color, strokeWidth : Double): Unit = {
    this.baseChart = baseChart
    this.strokeWidth = strokeWidth
    this.lineColor = lineColor
    this.chartColorMap.put(baseChart, lineColor)

    styleBaseChart()
    styleChartLine(baseChart, lineColor)
    setFixedAxisWidth(baseChart)
    setAlignment(Pos.CENTER_LEFT)
    backgroundCharts.addListener( (change : javafx.beans.Observable) => rebuildChart())
    detailsWindow = new AnchorPane();
    
    bindMouseEvents(baseChart, strokeWidth)
    rebuildChart()
    
    chartDataMap(baseChart) = Buffer((lineColor, baseChart.getData().get(0), true, strokeWidth, ""))
    // Registers the base chart under its Y axis label, so addSeries called with that label as key
    // adds series to the base chart instead of creating a new one.
    charts(baseChart.getYAxis().getLabel()) = baseChart
  }
  
  /**
   * Popup inside detailsWindow that is rebuilt from scratch on every mouse move over the plot area
   * and hidden when the mouse leaves it.
   */
  class DetailsPopup extends VBox {
    {
      setStyle("-fx-border-width: 1px; -fx-padding: 5 5 5 5px; -fx-border-color: gray; " +
        "-fx-background-color: whitesmoke;")
      setVisible(false)
    }
    
    
    /**
     * First row shows the X axis label and the X value under the mouse. Then come rows for the
     * base chart's series, followed by each background chart's series in backgroundCharts order.
     */
    def showChartDescription(event : MouseEvent) = {
      getChildren().clear()
      val xValue = baseChart.getXAxis().getValueForDisplay(event.getX())      
      val seriesName = new Label(baseChart.getXAxis().getLabel())
      getChildren().add(new HBox(10, seriesName, new Label(" = " + xValue)))
      
      buildPopupRow(event, xValue, baseChart).foreach(getChildren().add(_))

      backgroundCharts.forEach(lineChart => {
        buildPopupRow(event, xValue, lineChart).foreach(getChildren().add(_))
      } )
    }
    
    /**
     * Builds one coloured row per series that has a value at xValue. A row turns bold when that
     * value lies within the Y span covered by 20 px around the cursor. For example, if 20 px
     * equals 10 units and the cursor reads 50, a series at 42 is bold because |50 − 42| < 10.
     */
    private def buildPopupRow(event : MouseEvent, xValue : Number, lineChart:XYChart[Number, Number]) = {
      getYValueForX(lineChart, xValue).map(tuple => {
        val yValueForChart = tuple._1
        val series = tuple._2 
        val color = tuple._3

        val yValueLower = normalizeYValue(lineChart, event.getY()-10)
        val yValueUpper = normalizeYValue(lineChart, event.getY()+10)
        val yValueUnderMouse = lineChart.getYAxis().getValueForDisplay(event.getY())
        val seriesName = new Label(series.getName())
        seriesName.setStyle("-fx-text-fill: " + ExtColor.toRGBCode(color) + ";")
        val axisLabel = lineChart.getYAxis().getLabel()
        val labelValue = new Label("[" + yValueForChart.toString + " " + axisLabel +"]")
        
        if (isMouseNearLine(yValueForChart, yValueUnderMouse, 
            Math.abs(yValueLower.doubleValue()-yValueUpper.doubleValue()))) {
          val style = "-fx-text-fill: " + ExtColor.toRGBCode(color) + "; -fx-font-weight: bold;"
          seriesName.setStyle(style)
          labelValue.setStyle("-fx-font-weight: bold;")
        }
        new HBox(10, seriesName, labelValue)
      })
    }
  
    /**
     * The axis can return null for a position off its scale. Mapping it to 0 keeps the tolerance
     * subtraction from failing.
     */
    private def normalizeYValue(lineChart : XYChart[Number, Number], value : Double) : Number = {
      var ret = lineChart.getYAxis().getValueForDisplay(value)
      if (ret == null) ret = 0
      ret
    }
    
    private def isMouseNearLine(realYValue : Number, yValueUnderMouse : Number, tolerance : Double) = {
      Math.abs(yValueUnderMouse.doubleValue() - realYValue.doubleValue()) < tolerance
    }

    /**
     * For a chart with a chartDataMap entry, only series still present in the chart's data are
     * read, so series unchecked in the controls drop out of the popup, and each keeps its
     * registered colour. Any other chart reports all of its series in the default lineColor.
     */
    def getYValueForX(chart : XYChart[Number, Number], xValue : Number) : List[(Number, XYChart.Series[Number, Number], Color)] = {
      val ret = Buffer[(Number, XYChart.Series[Number, Number], Color)]()
      if (chartDataMap.contains(chart)) {
        chartDataMap(chart).foreach {
          case (color : Color, series : XYChart.Series[Number, Number], _, _, _) =>
            if (chart.getData().contains(series))
              addValueAt(xValue, ret, series, color) 
        }
      } else 
      chart.getData().forEach(series => {
        addValueAt(xValue, ret, series, lineColor) 
      })
      
      // значение серии в точке xValue; между соседними точками - линейная интерполяция
      def addValueAt(xValue: Number, ret: Buffer[(Number, XYChart.Series[Number, Number], Color)], series : XYChart.Series[Number, Number], color : Color) = {
        val dataList : ObservableList[XYChart.Data[Number, Number]] = series.getData()
        var found : Number = null 
        var last : Tuple2[Number, Number] = null
        var next : Tuple2[Number, Number] = null
        dataList.forEach(data => {
          if (data.getXValue() == xValue) {
            found = data.getYValue()                    
          } else if (data.getXValue().doubleValue() < xValue.doubleValue()) {
            last = data.getXValue() -> data.getYValue()
          } else if (data.getXValue().doubleValue() > xValue.doubleValue()) {
            if (next == null) {
              next = data.getXValue() -> data.getYValue()
            }
          }            
        } )
        if (found != null)
          ret += Tuple3(found, series, color)
        else if (last != null && next != null) {
          val k = (next._2.doubleValue() - last._2.doubleValue()) / (next._1.doubleValue() - last._1.doubleValue())
          ret += Tuple3(k * (xValue.doubleValue()-last._1.doubleValue()) + last._2.doubleValue(), series, color)
        }
      }
      ret.toList
    }
  }

  private def bindMouseEvents(baseChart : XYChart[Number, Number], strokeWidth : Double) = {
    val detailsPopup = new DetailsPopup()
    // Added here so the popup has a parent at once. rebuildChart later clears the children and
    // puts detailsWindow back on top.
    getChildren().add(detailsWindow)
    detailsWindow.getChildren().add(detailsPopup)
    detailsWindow.prefHeightProperty().bind(heightProperty())
    detailsWindow.prefWidthProperty().bind(widthProperty())
    // The overlay ignores the mouse, so moves over it still reach the plot background underneath.
    detailsWindow.setMouseTransparent(true)  
    
    setOnMouseMoved(null)
    setMouseTransparent(false)
    
    val xAxis = baseChart.getXAxis()
    val yAxis = baseChart.getYAxis()
    
    val xLine = new Line()
    val yLine = new Line()      
    yLine.setFill(Color.GRAY)
    xLine.setFill(Color.GRAY)
    yLine.setStrokeWidth(strokeWidth/2)
    xLine.setStrokeWidth(strokeWidth/2)
    xLine.setVisible(false)
    yLine.setVisible(false)
    
    val chartBackground = baseChart.lookup(".chart-plot-background")
    // Series paths, grid lines and other siblings of the plot background stop taking mouse events,
    // so the cursor over a line still counts as being over the plot. The axes keep their own
    // handling.
    chartBackground.getParent().getChildrenUnmodifiable().forEach( n=> {
      if ((n ne chartBackground) && (n ne xAxis) && (n ne yAxis)) {
        n.setMouseTransparent(true)
      }
    })
      
    chartBackground.setCursor(Cursor.CROSSHAIR)
    chartBackground.setOnMouseEntered(event => {
      // Runs the move handler first so that the lines and popup are placed before they become
      // visible. The handler is assigned below but exists by the time any event fires.
      chartBackground.getOnMouseMoved().handle(event)
      detailsPopup.setVisible(true);      
      xLine.setVisible(true)
      yLine.setVisible(true)
      // The lines are added to the overlay only while the mouse is over the plot, and the exit
      // handler removes them again.
      detailsWindow.getChildren().addAll(xLine, yLine);  
    })

    chartBackground.setOnMouseExited(event => {
      detailsPopup.setVisible(false)
      xLine.setVisible(false)
      yLine.setVisible(false)
      detailsWindow.getChildren().removeAll(xLine, yLine)
    } )
    
    chartBackground.setOnMouseMoved(event => {
      // Event coordinates are relative to the plot background. Adding its layout offset converts
      // them to chart coordinates. The crosshair is then drawn 5 px right of and below the cursor,
      // running across the overlay with a 10 px margin.
      val x = event.getX() + chartBackground.getLayoutX(); 
      val y = event.getY() + chartBackground.getLayoutY();
      xLine.setStartX(10);
      xLine.setEndX(detailsWindow.getWidth() - 10);
      xLine.setStartY(y + 5);
      xLine.setEndY(y + 5);
      yLine.setStartX(x + 5);
      yLine.setEndX(x + 5);
      yLine.setStartY(10);
      yLine.setEndY(detailsWindow.getHeight() - 10);
      detailsPopup.showChartDescription(event)
 
      // The popup sits below and right of the cursor and flips above or left when it would pass
      // the pane edge. For example, with a height of 400, y = 350 and a popup 80 px tall, 350 + 80
      // + 10 ≥ 400, so the top becomes 350 − 10 − 80 = 260.
      if (y + detailsPopup.getHeight() + 10 < getHeight()) {
          AnchorPane.setTopAnchor(detailsPopup, y + 10)
      } else {
          AnchorPane.setTopAnchor(detailsPopup, y - 10 - detailsPopup.getHeight())
      }
      if (x + detailsPopup.getWidth() + 10 < getWidth()) {
          AnchorPane.setLeftAnchor(detailsPopup, x + 10)
      } else {
          AnchorPane.setLeftAnchor(detailsPopup, x - 10 - detailsPopup.getWidth())
      }          

    })
  }
  
  private def styleBaseChart() = {
    baseChart.setCreateSymbols(false)
    baseChart.setLegendVisible(false)
    // Manual X range: the toolbar fields in getControls set these bounds, and every background
    // chart's X axis is bound to them.
    baseChart.getXAxis().setAutoRanging(false)
    baseChart.getXAxis().setAnimated(false)
    baseChart.getYAxis().setAnimated(false)
  }
  
  private def setFixedAxisWidth(chart : XYChart[Number, Number])  = {
    chart.getYAxis().setPrefWidth(yAxisWidth)
    chart.getYAxis().setMaxWidth(yAxisWidth)
  }
  
  /**
   * Base chart first, then the background charts in list order, then the overlay, so later
   * children draw on top. The width bindings capture backgroundCharts.size() at call time, which
   * is why this must run again after every change to the list.
   */
  private def rebuildChart(): Unit = {
    getChildren.clear()
    getChildren().add(resizeBaseChart(baseChart))
    backgroundCharts.forEach( chart => getChildren().add(resizeBackgroundChart(chart)))
    getChildren().add(detailsWindow)
  }
  
  private def resizeBaseChart(lineChart : XYChart[Number, Number]) : Node = {
    val hBox = new HBox(lineChart)
    hBox.setAlignment(Pos.CENTER_LEFT)
    hBox.prefHeightProperty().bind(heightProperty())
    hBox.prefWidthProperty().bind(widthProperty())
    // Plot width is the pane width minus 80 px for each background axis. For example, 1000 px with
    // two background charts gives 840 px.
    lineChart.minWidthProperty().bind((widthProperty()).subtract((yAxisWidth + yAxisSeparation) * (backgroundCharts.size())))
    lineChart.prefWidthProperty().bind((widthProperty()).subtract((yAxisWidth + yAxisSeparation) * (backgroundCharts.size())))
    lineChart.maxWidthProperty().bind((widthProperty()).subtract((yAxisWidth + yAxisSeparation) * (backgroundCharts.size())))    
    lineChart
  }
  
  private def resizeBackgroundChart(lineChart : XYChart[Number, Number]) : Node = {
    val hBox = new HBox(lineChart)
    hBox.setAlignment(Pos.CENTER_LEFT)
    hBox.prefHeightProperty().bind(heightProperty())
    hBox.prefWidthProperty().bind(widthProperty())
    // Background charts pass the mouse through so that only the base chart's plot area drives the
    // crosshair.
    hBox.setMouseTransparent(true)
    lineChart.minWidthProperty().bind((widthProperty()).subtract((yAxisWidth + yAxisSeparation) * (backgroundCharts.size())))
    lineChart.prefWidthProperty().bind((widthProperty()).subtract((yAxisWidth + yAxisSeparation) * (backgroundCharts.size())))
    lineChart.maxWidthProperty().bind((widthProperty()).subtract((yAxisWidth + yAxisSeparation) * (backgroundCharts.size())))
    // The shift by the base Y axis width lines up the plot areas, because the background charts
    // have no left axis. The vertical shift of −h/2 + 2 uses the base X axis height h; for h = 30
    // it moves the chart up 13 px.
    lineChart.translateXProperty().bind(baseChart.getYAxis().widthProperty())
    lineChart.translateYProperty().bind(baseChart.getXAxis().heightProperty().divide(-2).add(2))
    // Index 0 keeps its axis at the chart's right edge, and each later index moves 80 px further
    // right. Index 2, for example, sits 160 px out.
    lineChart.getYAxis().setTranslateX((yAxisWidth + yAxisSeparation) * backgroundCharts.indexOf(lineChart))
    hBox
  }
  
  /**
   * key picks the chart by Y axis label, and a new key creates a chart. check decides whether the
   * series is shown, and checkLineChart whether a new chart joins backgroundCharts. lineChart false
   * creates an AreaChart. The same field under the same transaction and master replaces the
   * earlier mapping, while lseries and chartDataMap keep both.
   */
  def addSeries(key : String, series: XYChart.Series[Number, Number], lineColor : Color,
      check : Boolean, checkLineChart : Boolean, stroke : Double, dasharray:String,
      transactionName: String, fieldName: String, master : String, lineChart: Boolean = true,
      invertAxis: Boolean = false) : Unit = {
    
    lseries += Series(key, series, lineColor, stroke, dasharray, transactionName, fieldName, master)
    
    fields += fieldName
    // Requests go to requests[master][transactionName][fieldName] and plain series to
    // transactions[transactionName][fieldName]. These are the names getLegend and getControls
    // iterate over.
    if (master != null) {
      requests.get(master) match {
        case Some(mm) => {
          mm.get(transactionName) match {
            case Some(m) => {
              m(fieldName) = key -> series              
            }
            case None => {
              mm(transactionName) = Map(fieldName -> (key -> series))              
            }
          }
        }
        case None => requests(master) = LinkedHashMap(transactionName -> Map(fieldName -> (key -> series)))
      }
    } else {
      transactions.get(transactionName) match {
        case Some(m) => { m(fieldName) = key -> series }
        case None => transactions(transactionName) = Map(fieldName -> (key -> series))
      }
    }
    
    // This name is the text shown in the popup row for the series.
    series.setName(fieldName+" "+transactionName)
    var chart = charts.get(key).getOrElse(null)
    if (chart == null) { // новый график
      val (yAxis : NumberAxis, xAxis) = (new NumberAxis(), new NumberAxis())
      xAxis.setAutoRanging(false)
      xAxis.setVisible(false);
      xAxis.setOpacity(0);
      // The casts require the base chart's X axis to be a NumberAxis. The binding makes the new
      // chart follow the base X range and ticks without ranging itself.
      xAxis.lowerBoundProperty().bind(baseChart.getXAxis().asInstanceOf[NumberAxis].lowerBoundProperty())
      xAxis.upperBoundProperty().bind(baseChart.getXAxis().asInstanceOf[NumberAxis].upperBoundProperty())
      xAxis.tickUnitProperty().bind(baseChart.getXAxis().asInstanceOf[NumberAxis].tickUnitProperty())
      yAxis.setSide(Side.RIGHT);
      // The Y axis label equals the charts key. init relies on the same convention for the base
      // chart.
      yAxis.setLabel(key)
      
      chart = if (lineChart) new LineChart(xAxis, yAxis) else new AreaChart(xAxis, yAxis)
      chart.setAnimated(false)
      chart.setLegendVisible(false)
      
      // The series goes in before styling so that styleChartLine can find its line node.
      chart.getData().add(series)
      styleBackgroundChart(chart, lineColor);
      setFixedAxisWidth(chart);
      chartColorMap.put(chart, lineColor);              
      // A chart left out here is still registered in charts and chartDataMap. A checkbox in
      // getControls can bring it into the stack later.
      if (checkLineChart) {
        backgroundCharts.add(chart)
      }
      charts(key) = chart      
      chartDataMap(chart) = Buffer((lineColor, series, check, stroke, dasharray))
    } else { // данные на существующий график
      if (check)
        chart.getData().add(series)
      // The stored flag records the initial visibility only. The checkboxes later read actual
      // membership in the chart's data instead.
      chartDataMap(chart) += Tuple5(lineColor, series, check, stroke, dasharray)
    }

    // A new chart received the series unconditionally, so an unchecked series is removed here and
    // the chart can be left empty. For colour #FF0000, stroke 2 and dasharray "5 5", the style
    // becomes -fx-stroke: #FF0000; -fx-stroke-width: 2.0; -fx-stroke-dash-array: 5 5;.
    if (!check) 
      chart.getData().remove(series)
    else 
      series.getNode().setStyle("-fx-stroke: " + ExtColor.toRGBCode(lineColor) + "; -fx-stroke-width: " + stroke +
          "; -fx-stroke-dash-array: "+dasharray+";")
      
  }

  private def styleBackgroundChart(chart : XYChart[Number, Number], lineColor : Color): Unit = {
    styleChartLine(chart, lineColor)
    val contentBackground = chart.lookup(".chart-content").lookup(".chart-plot-background")
    // A transparent plot background and no grid or zero lines let the base chart's grid show
    // through the stacked charts.
    contentBackground.setStyle("-fx-background-color: transparent;")    
    chart.setVerticalZeroLineVisible(false)
    chart.setHorizontalZeroLineVisible(false)

    chart.setVerticalGridLinesVisible(false)
    chart.setHorizontalGridLinesVisible(false)
    // Only the two chart types that addSeries creates are matched.
    chart match {
      case lineChart : LineChart[Number, Number] => lineChart.setCreateSymbols(false)
      case areaChart : AreaChart[Number, Number] => areaChart.setCreateSymbols(false)
    }
  }

  private def styleChartLine(chart : XYChart[Number, Number], lineColor : Color): Unit = {
    // lookup returns the first matching node, so only the chart's first series line is styled, and
    // nothing happens while the chart has no series.
    chart.getYAxis().lookup(".axis-label").setStyle("-fx-text-fill: " + ExtColor.toRGBCode(lineColor) + "; -fx-font-weight: bold;")      
    val seriesLine = chart.lookup(".chart-series-line")
    if (seriesLine != null)
      seriesLine.setStyle("-fx-stroke: " + ExtColor.toRGBCode(lineColor) + "; -fx-stroke-width: " + strokeWidth + ";")    
  }
  
  /**
   * Produces one swatch and label per transaction field whose series is currently plotted,
   * followed by the request rows of that transaction. Fields follow the order of
   * TestMonitor.columns.
   */
  def getLegend() : Node = {        
    val flowPane = new FlowPane()
    flowPane.setPadding(new Insets(20, 40, 20, 40))
    flowPane.setHgap(10)
    flowPane.setVgap(10)
    
    def addTransactionLegend(mt: Map[String, (String, XYChart.Series[Number, Number])], trans: String, columnName: String): Unit = {
      val tuple = config(columnName, mt)
      // config returns null when this transaction has no series for the column, and then the
      // column is skipped.
      if (tuple == null) return
      val (color : Color, series, _, stroke, dasharray) = tuple
          val (key, sers) = mt(columnName)
          val lineChart = charts(key)
          if (lineChart.getData().contains(series)) {
          val label = new Label(columnName+" "+trans)
          label.setStyle("-fx-font-weight: bold")
          val pane = new Pane
          val circle1 = new Circle(1, color)
          circle1.setVisible(false)
          pane.getChildren().add(circle1)          
          val circle2 = new Circle(1, color)
          circle2.setVisible(false)
          pane.getChildren().add(circle2)          
          // The hidden circles serve as endpoints at (31, 8) and (0, 8). The bound line between
          // them is a 31 px horizontal swatch drawn in the series' colour, stroke and dash
          // pattern.
          circle1.setTranslateX(31)
          circle1.setTranslateY(8)
          circle2.setTranslateY(8)          
          val line = new Line()
          val stl = "-fx-stroke: " + ExtColor.toRGBCode(color) + "; -fx-stroke-width: " + stroke + "; -fx-stroke-dash-array: "+dasharray+";"
          line.setStyle(stl)

          line.startXProperty().bind(circle1.centerXProperty().add(circle1.translateXProperty()))
          line.startYProperty().bind(circle1.centerYProperty().add(circle1.translateYProperty()))
          line.endXProperty().bind(circle2.centerXProperty().add(circle2.translateXProperty()))
          line.endYProperty().bind(circle2.centerYProperty().add(circle2.translateYProperty()))

          pane.getChildren().add(line)
          val hbox = new HBox()
          hbox.setSpacing(5)
          hbox.getChildren().add(pane)
          hbox.getChildren().add(label)
          flowPane.getChildren().add(hbox)
        }
    }
    
    def addRequestLegend(m: Map[String, (String, XYChart.Series[Number, Number])], trans: String, t: String, columnName: String): Unit = {
      val tuple = config(columnName, m)
      if (tuple == null) return
      val (color : Color, series, enabled, stroke, dasharray) = tuple
          val (key, sers) = m(columnName)
          val lineChart = charts(key)
          if (lineChart.getData().contains(series)) {          
            // Request entries are labelled as field, transaction, then request after the arrow.
            val label = new Label(columnName+" "+trans+" > "+t)
            val pane = new Pane
            val circle1 = new Circle(1, color)
            circle1.setVisible(false)
            pane.getChildren().add(circle1)          
            val circle2 = new Circle(1, color)
            circle2.setVisible(false)
            pane.getChildren().add(circle2)          
            circle1.setTranslateX(31)
            circle1.setTranslateY(8)
            circle2.setTranslateY(8)          
            val line = new Line()
            val stl = "-fx-stroke: " + ExtColor.toRGBCode(color) + "; -fx-stroke-width: " + stroke + "; -fx-stroke-dash-array: "+dasharray+";"
            line.setStyle(stl)
  
            line.startXProperty().bind(circle1.centerXProperty().add(circle1.translateXProperty()))
            line.startYProperty().bind(circle1.centerYProperty().add(circle1.translateYProperty()))
            line.endXProperty().bind(circle2.centerXProperty().add(circle2.translateXProperty()))
            line.endYProperty().bind(circle2.centerYProperty().add(circle2.translateYProperty()))
  
            pane.getChildren().add(line)
            val hbox = new HBox()
            hbox.setSpacing(5)
            hbox.getChildren().add(pane)
            hbox.getChildren().add(label)
            flowPane.getChildren().add(hbox)
          }
    }

    
    transactions.foreach( t => {
      val trans = t._1
      val mt = t._2

      var icolumnIndex = 1
      TestMonitor.columns.foreach(columnName=> {
        addTransactionLegend(mt, trans, columnName)
        icolumnIndex += 1
      })
      
      var rowIndex = 0
      if (requests.contains(trans))
      requests(trans).foreach(req => {
        val t = req._1
        val m = req._2

        var icolumnIndex = 1
        TestMonitor.columns.foreach(columnName=> {
          addRequestLegend(m, trans, t, columnName)
          icolumnIndex += 1
        })
        rowIndex += 1
      })
      
      
    })
    
    flowPane
  }
  
  /**
   * Builds a toolbar for the X range, printing and saving, above a grid. The grid has a header row
   * and a row of column VBoxes: index 0 holds names and 1..n the TestMonitor.columns entries. Each
   * transaction adds its own set of VBoxes into those columns.
   */
  def getControls() : Node = {
             
    val grid = new GridPane()
    grid.getStyleClass().add("legend-grid-pane")
    val l = new Label(TestMonitor.transactionName)
    l.setStyle("-fx-font-weight: bold;")
    grid.add(l, 0, 0)
    var columnIndex = 1
    TestMonitor.columns.foreach(name=>{
      val label = new Label(name)
      label.setStyle("-fx-font-weight: bold;")
      grid.add(label, columnIndex, 0)
      columnIndex += 1
    })
    
    val tranBoxes = ArrayBuffer[VBox]()
    val b1 = new VBox()
    b1.setSpacing(5)
    tranBoxes += b1
    grid.add(b1, 0, 1)
    columnIndex = 1
    TestMonitor.columns.foreach(name => {
      val b = new VBox()
      b.setSpacing(5)
      tranBoxes += b
      grid.add(b, columnIndex, 1)
      columnIndex += 1
    } )
    
    def addTransactionControl(mt: Map[String, (String, XYChart.Series[Number, Number])],
        reqBoxes: Buffer[VBox],
        icolumnIndex: Int, reqCheckBox: CheckBox, trans: String,     
        columnName:String): Unit = {
      config(columnName, mt) match {
        // Missing field: an invisible placeholder of the same shape keeps this transaction's row
        // aligned across columns.
        case null => {
          val checkBox = new CheckBox();
          checkBox.setVisible(false)
          val pane = new Pane
          val circle1 = new Circle(1, Color.WHITE)
          circle1.setVisible(false)
          pane.getChildren().add(circle1)          
          val circle2 = new Circle(1, Color.WHITE)
          circle2.setVisible(false)
          pane.getChildren().add(circle2)          
          circle1.setTranslateX(31)
          circle1.setTranslateY(8)
          circle2.setTranslateY(8)          
          val line = new Line()
          line.setVisible(false)
          line.startXProperty().bind(circle1.centerXProperty().add(circle1.translateXProperty()))
          line.startYProperty().bind(circle1.centerYProperty().add(circle1.translateYProperty()))
          line.endXProperty().bind(circle2.centerXProperty().add(circle2.translateXProperty()))
          line.endYProperty().bind(circle2.centerYProperty().add(circle2.translateYProperty()))

          pane.getChildren().add(line)
          val hbox = new HBox()
          hbox.getChildren().add(pane)
          hbox.getChildren().add(checkBox)
          reqBoxes(icolumnIndex).getChildren().add(hbox)
        }
        case t => {
          val (color : Color, series, enabled, stroke, dasharray) = t
              val (key, sers) = mt(columnName)
              val chart = charts(key)
  
              val checkBox = new CheckBox();
              val pane = new Pane
              val circle1 = new Circle(1, color)
              circle1.setVisible(false)
              pane.getChildren().add(circle1)          
              val circle2 = new Circle(1, color)
              circle2.setVisible(false)
              pane.getChildren().add(circle2)          
              circle1.setTranslateX(31)
              circle1.setTranslateY(8)
              circle2.setTranslateY(8)          
              val line = new Line()
              val stl = "-fx-stroke: " + ExtColor.toRGBCode(color) + "; -fx-stroke-width: " + stroke + "; -fx-stroke-dash-array: "+dasharray+";"
              line.setStyle(stl)
    
              line.startXProperty().bind(circle1.centerXProperty().add(circle1.translateXProperty()))
              line.startYProperty().bind(circle1.centerYProperty().add(circle1.translateYProperty()))
              line.endXProperty().bind(circle2.centerXProperty().add(circle2.translateXProperty()))
              line.endYProperty().bind(circle2.centerYProperty().add(circle2.translateYProperty()))
    
              
              pane.getChildren().add(line)
              val hbox = new HBox()
              hbox.getChildren().add(pane)
              hbox.getChildren().add(checkBox)
              // Checked means the series is currently in the chart's data, which can differ from
              // the flag stored by addSeries.
              checkBox.setSelected(chart.getData().contains(series))
              checkBox.setOnAction( (t:ActionEvent) => {
                  if(chart.getData().contains(series)) {
                    chart.getData().remove(series)
                  } else {
                    // Re-adding the series can give it a new line node, so the swatch style is
                    // applied again.
                    chart.getData().add(series)
                    series.getNode().setStyle(stl)
                  }
                  // baseChart is never removed from or added to backgroundCharts here.
                  if (chart.getData().isEmpty() && backgroundCharts.contains(chart) && chart != baseChart) {
                    backgroundCharts.remove(chart)
                    rebuildChart()
                  } else if (!chart.getData().isEmpty() && !backgroundCharts.contains(chart) && chart != baseChart) {
                    backgroundCharts.add(chart)
                    rebuildChart()
                  } else {
                    rebuildChart()
                  }
              } )          
              // Hovering a field checkbox highlights the transaction's own checkbox so the user
              // can see which row it belongs to.
              checkBox.setOnMouseEntered(e => reqCheckBox.setStyle("-fx-text-fill: green;"))
              checkBox.setOnMouseExited(e => reqCheckBox.setStyle("-fx-text-fill: black;"))
              checkBox.setTooltip(new Tooltip(columnName+" "+trans))
              
              reqBoxes(icolumnIndex).getChildren().add(hbox)
         }
      }        
    }
    
    def addRequestControl(m: Map[String, (String, XYChart.Series[Number, Number])],
      reqNodes : Map[VBox, Buffer[Node]], reqBoxes : Buffer[VBox],
      icolumnIndex : Int, l : Label, trans : String, t : String, columnName : String): Unit = {
      config(columnName, m) match {
        case null => {
          val checkBox = new CheckBox();
          checkBox.setVisible(false)
          val pane = new Pane
          val circle1 = new Circle(1, Color.WHITE)
          circle1.setVisible(false)
          pane.getChildren().add(circle1)          
          val circle2 = new Circle(1, Color.WHITE)
          circle2.setVisible(false)
          pane.getChildren().add(circle2)          
          circle1.setTranslateX(31)
          circle1.setTranslateY(8)
          circle2.setTranslateY(8)          
          val line = new Line()
          line.setVisible(false)
          line.startXProperty().bind(circle1.centerXProperty().add(circle1.translateXProperty()))
          line.startYProperty().bind(circle1.centerYProperty().add(circle1.translateYProperty()))
          line.endXProperty().bind(circle2.centerXProperty().add(circle2.translateXProperty()))
          line.endYProperty().bind(circle2.centerYProperty().add(circle2.translateYProperty()))

          pane.getChildren().add(line)
          val hbox = new HBox()
          hbox.getChildren().add(pane)
          hbox.getChildren().add(checkBox)
          // Request controls are only stored in reqNodes and are not shown until the transaction
          // checkbox expands them.
          reqNodes(reqBoxes(icolumnIndex)) += hbox          
        }
        case tuple => {
          val (color : Color, series, enabled, stroke, dasharray) = tuple
              val (key, sers) = m(columnName)
              val chart = charts(key)
  
              val checkBox = new CheckBox();
              val pane = new Pane
              val circle1 = new Circle(1, color)
              circle1.setVisible(false)
              pane.getChildren().add(circle1)          
              val circle2 = new Circle(1, color)
              circle2.setVisible(false)
              pane.getChildren().add(circle2)          
              circle1.setTranslateX(31)
              circle1.setTranslateY(8)
              circle2.setTranslateY(8)          
              val line = new Line()
              val stl = "-fx-stroke: " + ExtColor.toRGBCode(color) + "; -fx-stroke-width: " + stroke + "; -fx-stroke-dash-array: "+dasharray+";"
              line.setStyle(stl)
    
              line.startXProperty().bind(circle1.centerXProperty().add(circle1.translateXProperty()))
              line.startYProperty().bind(circle1.centerYProperty().add(circle1.translateYProperty()))
              line.endXProperty().bind(circle2.centerXProperty().add(circle2.translateXProperty()))
              line.endYProperty().bind(circle2.centerYProperty().add(circle2.translateYProperty()))
    
              
              pane.getChildren().add(line)
              val hbox = new HBox()
              hbox.getChildren().add(pane)
              hbox.getChildren().add(checkBox)
              checkBox.setSelected(chart.getData().contains(series))
              checkBox.setOnAction( (t:ActionEvent) => {
                  if(chart.getData().contains(series)) {
                    chart.getData().remove(series)
                  } else {
                    chart.getData().add(series)
                    series.getNode().setStyle(stl)
                  }
                  if (chart.getData().isEmpty() && backgroundCharts.contains(chart) && chart != baseChart) {
                    backgroundCharts.remove(chart)
                    rebuildChart()
                  } else if (!chart.getData().isEmpty() && !backgroundCharts.contains(chart) && chart != baseChart) {
                    backgroundCharts.add(chart)
                    rebuildChart()
                  } else {
                    rebuildChart()
                  }
              } )          
              checkBox.setOnMouseEntered(e => l.setStyle("-fx-text-fill: green;"))
              checkBox.setOnMouseExited(e => l.setStyle("-fx-text-fill: black;"))
              checkBox.setTooltip(new Tooltip(columnName+" "+trans+" > "+t))
              
              reqNodes(reqBoxes(icolumnIndex)) += hbox
      }        
    }
    }
    
    transactions.foreach( t => {
      val trans = t._1
      val mt = t._2
      // reqBoxes mirrors tranBoxes column by column for this transaction. reqNodes holds each
      // column's hidden request rows.
      val reqBoxes = ArrayBuffer[VBox]()
      val reqNodes = Map[VBox, Buffer[Node]]()
      
      val transBox = new VBox()
      reqBoxes += transBox
      transBox.setSpacing(2)
      reqNodes(transBox) = Buffer()
      tranBoxes(0).getChildren().add(transBox)
      
      columnIndex = 1
      TestMonitor.columns.foreach(name => {
        val reqBox = new VBox()
        reqBoxes += reqBox
        reqBox.setSpacing(2)
        reqNodes(reqBox) = Buffer()
        tranBoxes(columnIndex).getChildren().add(reqBox)
        columnIndex += 1
      })          

      val reqCheckBox = new CheckBox(trans)
      reqCheckBox.getStyleClass().add("open-checkbox")
      reqCheckBox.setSelected(true)
      // Toggles the request rows. If the first stored node is showing, every column's rows are
      // removed; otherwise they are appended below the transaction row. For example, a transaction
      // with two requests gets two rows per column added on one click and removed on the next. The
      // indeterminate mark shows the expanded state.
      reqCheckBox.setOnAction(e => {
        reqBoxes.foreach(reqBox => {
          val listNodes = reqNodes(reqBox)
          if (!listNodes.isEmpty) {
            if (reqBox.getChildren().contains(listNodes.head)) {
              reqCheckBox.setIndeterminate(false)
              listNodes.foreach(reqBox.getChildren().remove(_))            
            } else {
              reqCheckBox.setIndeterminate(true)
              listNodes.foreach(reqBox.getChildren().add(_))            
            }
          }
        } )        
      } )
    
      transBox.getChildren().add(reqCheckBox)
      var icol = 1
      TestMonitor.columns.foreach(columnName=>{
        addTransactionControl(mt, reqBoxes, icol, reqCheckBox, trans, columnName)
        icol += 1
      } )
      
      var rowIndex = 0
      // A transaction without requests only logs a message to standard output and keeps its single
      // row.
      if (!requests.contains(trans)) {
        println("В запросах нет "+trans+"!!!")
      } else        
      requests(trans).foreach( req => {
        val t = req._1
        val m = req._2

        val invisibleBox = new CheckBox()
        invisibleBox.setVisible(false)
        val l = new Label("    "+t)
        // The hidden checkbox pads the request label to the height of the checkbox rows in the
        // other columns.
        reqNodes(reqBoxes(0)) += new HBox(invisibleBox, l)
        
        var icolumnIndex = 1
        TestMonitor.columns.foreach(columnName=>{
          addRequestControl(m, reqNodes, reqBoxes, icolumnIndex, l, trans, t, columnName)
          icolumnIndex += 1
        } )
        
        rowIndex += 1
      } )
      
    } )
    
    val labelRange = new Label("Диапазон")
    // Text that does not parse as a double is ignored, so the axis keeps its last bound. The
    // background X axes are bound to these bounds and follow automatically.
    TestMonitor.lowerBound.textProperty().addListener((observable, oldValue, newValue) => if (newValue != null) try {
      baseChart.getXAxis().asInstanceOf[NumberAxis].setLowerBound(newValue.toDouble)
    } catch {
      case e : Throwable =>
    } )
    TestMonitor.upperBound.textProperty().addListener((observable, oldValue, newValue) => if (newValue != null) try {
      baseChart.getXAxis().asInstanceOf[NumberAxis].setUpperBound(newValue.toDouble)
    } catch {
      case e : Throwable =>
    } )    
    
    val buttonReport = new ExtButton("")
     buttonReport.getStyleClass().add("tool-bar-button")
     buttonReport.setTooltip(new Tooltip("Вид для печати"))
     // onSetEnable rebuilds the icon with the enabled or disabled style each time setEnable is
     // called.
     buttonReport.onSetEnable = ((value:Boolean) => {
       val imReport = GlyphsDude.createIcon(FontAwesomeIcon.PRINT)
      if (value) imReport.getStyleClass().add("save-fill")
      else imReport.getStyleClass().add("tool-bar-fill-disabled")
      buttonReport.setGraphic(imReport)
    } )
    buttonReport.setEnable(true)
    val buttonSave = new ExtButton("")
     // Saving needs TestMonitor.printPane, so the save button is enabled only after the print view
     // has been built here.
     buttonReport.setOnAction(e => { TestMonitor.printPane = TestMonitor.printGraf(); buttonSave.setEnable(true)} )
     buttonSave.getStyleClass().add("tool-bar-button")
     buttonSave.setTooltip(new Tooltip("Сохранить изображение"))
     buttonSave.onSetEnable = ((value:Boolean) => {
       val imSave = GlyphsDude.createIcon(FontAwesomeIcon.SAVE)
      if (value) imSave.getStyleClass().add("save-fill")
      else imSave.getStyleClass().add("tool-bar-fill-disabled")
      buttonSave.setGraphic(imSave)
    } )
    buttonSave.setEnable(false)
    buttonSave.setOnAction(e => {
      val fileChooser = new javafx.stage.FileChooser
      fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("png files (*.png)", "*.png"))
    
      val file = fileChooser.showSaveDialog(null)
      if (file != null) try {
        // The image is 20 px larger than the print pane in each direction. Write failures are only
        // printed.
        val writableImage = new WritableImage(TestMonitor.printPane.getWidth().toInt+20, TestMonitor.printPane.getHeight().toInt+20)
        TestMonitor.printPane.snapshot(null, writableImage)
        val  renderedImage = SwingFXUtils.fromFXImage(writableImage, null);
        ImageIO.write(renderedImage, "png", file);
      } catch {
        case ex : Throwable => ex.printStackTrace()
      }
    } )
    val hBox = new ToolBar(labelRange, TestMonitor.lowerBound, TestMonitor.upperBound, buttonReport, buttonSave)
     hBox.getStyleClass().add("tool-bar")
    hBox.prefWidthProperty().bind(TestMonitor.primaryStage.widthProperty())    
    
    new VBox(hBox, grid)
  }
  
  /**
   * Returns the chartDataMap tuple for fieldName in one transaction or request map. It goes
   * through the mapped chart key and matches the exact series object. Returns null when the field
   * is absent. After a field is re-registered, the map points to the newer series, so that series'
   * tuple is returned.
   */
  def config(fieldName : String, m : Map[String, Tuple2[String, XYChart.Series[Number, Number]]])
   : Tuple5[Color, XYChart.Series[Number, Number], Boolean, Double, String] = {
    if (m.contains(fieldName)) {
      val (key, series) = m(fieldName)
      val chart = charts(key)
      val l = chartDataMap(chart)
      l.filter{case (color, ser : XYChart.Series[Number, Number], enabled, stroke, dasharray) => ser == series}.head
    } else null
  }
  
}
