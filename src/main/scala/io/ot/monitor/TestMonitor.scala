/*
 * Builds the JavaFX monitor window for a load test and keeps its charts and tables up to date from
 * other threads. State lives in the TestMonitor object, so the Application instance and actor-side
 * code reach the same nodes. That state includes per-transaction and per-request XYChart series
 * maps, labels, buttons and the shared time axis. Each add* method puts a series into its map on
 * the calling thread, then pushes points and new chart lines through Platform.runLater;
 * addRequests extends the per-request lines. bindWindowActions and bindStopCluster wire buttons to
 * messages for the actor whose context they get. start must set primaryStage before makeMenuBar
 * runs.
 */
package io.ot.monitor

import de.jensd.fx.glyphs.GlyphsDude
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon
import javafx.application.{ Application, Platform }
import javafx.collections.{ FXCollections, ObservableList }
import javafx.geometry.{ Insets, Orientation }
import javafx.scene.Scene
import javafx.scene.chart._
import javafx.scene.control.cell.PropertyValueFactory
import javafx.scene.control._
import javafx.scene.layout._
import javafx.scene.paint.Color
import javafx.scene.text.Text
import javafx.stage.{DirectoryChooser, Screen, Stage}
import javafx.util.StringConverter
import io.ot.{Client, DebugScenario, Library, Max, Rel, ReflectionUtils, Report, Scenario, Script, Stress, TestersNode}
import io.ot.api.annotation.ShowScenario
import io.ot.Client.{Event, _}

import scala.collection.mutable
import java.time.LocalDate
import java.time.format.DateTimeFormatter

import org.apache.pekko.actor.typed.scaladsl.TimerScheduler
import org.apache.pekko.actor.typed.scaladsl.ActorContext

import scala.concurrent.duration.DurationInt
import io.ot.{App => OTApp}
import io.ot.api.exception.ActionException
import io.utils.Util
import org.apache.pekko.actor.typed.receptionist.Receptionist

import org.apache.pekko.actor.typed.ActorRef

object TestMonitor {

  /**
   * Mutable row for one transaction, with its per-request ReportRecs in requests. A Scala var
   * alone exposes no getX method, so the getX/setX pairs give each field the bean-style accessors
   * that reflection-based lookups such as PropertyValueFactory need. proc is keyed by the same
   * strings the addProc methods look up.
   */
  case class TransactionRec(var transactionName: String, var rps: Double, var sb: Long, var rb: Long,
                            var mean: Double, var deviation: Double, var min: Double, var max: Double,
                            var proc: mutable.SortedMap[String, Double], var count: Int, var countError: Int,
                            var errors: List[(String, String, String)], var requests: List[ReportRec]) {
    def getTransactionName: String = transactionName

    def setTransactionName(transactionName: String): Unit = this.transactionName = transactionName

    def getRps: Double = rps

    def setRps(rps: Double): Unit = this.rps = rps

    def getSb: Long = sb

    def setSb(sb: Long): Unit = this.sb = sb

    def getRb: Long = rb

    def setRb(rb: Long): Unit = this.rb = rb

    def getMean: Double = mean

    def setMean(mean: Double): Unit = this.mean = mean

    def getDeviation: Double = deviation

    def setDeviation(deviation: Double): Unit = this.deviation = deviation

    def getMin: Double = min

    def setMin(min: Double): Unit = this.min = min

    def getMax: Double = max

    def setMax(max: Double): Unit = this.max = max

    def getProc: mutable.SortedMap[String, Double] = proc

    def setProc(proc: mutable.SortedMap[String, Double]): Unit = this.proc = proc

    def getCount: Int = count

    def setCount(count: Int): Unit = this.count = count

    def getCountError: Int = countError

    def setCountError(countError: Int): Unit = this.countError = countError

    def getErrors: List[(String, String, String)] = errors

    def setErrors(errors: List[(String, String, String)]): Unit = this.errors = errors

    def getRequests: List[ReportRec] = requests

    def setRequests(requests: List[ReportRec]): Unit = this.requests = requests
  }

  /**
   * Per-request counterpart of TransactionRec: name replaces transactionName and there is no
   * nested list. The add* methods and addRequests read rps, sb, rb, mean, min, max, deviation and
   * proc from it. count plus countError forms the denominator of the error percentage.
   */
  case class ReportRec(var name: String, var rps: Double, var sb: Long, var rb: Long,
                       var mean: Double, var deviation: Double, var min: Double, var max: Double,
                       var proc: mutable.SortedMap[String, Double], var count: Int, var countError: Int,
                       var errors: List[(String, String, String)]) {
    def getName: String = name

    def setName(name: String): Unit = this.name = name

    def getRps: Double = rps

    def setRps(rps: Double): Unit = this.rps = rps

    def getSb: Long = sb

    def setSb(sb: Long): Unit = this.sb = sb

    def getRb: Long = rb

    def setRb(rb: Long): Unit = this.rb = rb

    def getMean: Double = mean

    def setMean(mean: Double): Unit = this.mean = mean

    def getDeviation: Double = deviation

    def setDeviation(deviation: Double): Unit = this.deviation = deviation

    def getMin: Double = min

    def setMin(min: Double): Unit = this.min = min

    def getMax: Double = max

    def setMax(max: Double): Unit = this.max = max

    def getProc: mutable.SortedMap[String, Double] = proc

    def setProc(proc: mutable.SortedMap[String, Double]): Unit = this.proc = proc

    def getCount: Int = count

    def setCount(count: Int): Unit = this.count = count

    def getCountError: Int = countError

    def setCountError(countError: Int): Unit = this.countError = countError

    def getErrors: List[(String, String, String)] = errors

    def setErrors(errors: List[(String, String, String)]): Unit = this.errors = errors
  }

  /**
   * Name/value pair with bean-style accessors, so reflective property lookup finds them.
   */
  case class ProcRec(var name: String, var value: Double) {
    def getName: String = name

    def setName(name: String): Unit = this.name = name

    def getValue: Double = value

    def setValue(value: Double): Unit = this.value = value
  }

  /**
   * Three-string record with bean-style getters for id, time and msg, so reflective property
   * lookup finds them.
   */
  case class ErrorRec(var id: String, var time: String, var msg: String) {
    def getId: String = id

    def setId(id: String): Unit = this.id = id

    def getTime: String = time

    def setTime(time: String): Unit = this.time = time

    def getMsg: String = msg

    def setMsg(msg: String): Unit = this.msg = msg
  }

  /**
   * PropertyValueFactory in additionalNode finds getCause and getCount by reflection. Renaming
   * these getters leaves the table columns empty without any compile error.
   */
  case class ErrorTestersRec(var cause: String, var count: Int) {
    def getCause: String = cause

    def setCause(cause: String): Unit = this.cause = cause

    def getCount: Int = count

    def setCount(count: Int): Unit = this.count = count
  }

  import org.apache.pekko.actor.typed.scaladsl.adapter._

  private def port(str: String): String = {
    def dropBefore(str: String, sub: String): String = {
      str.substring(str.indexOf(sub) + 1)
    }

    def getBefore(str: String, sub: String): String = {
      str.substring(0, str.indexOf(sub))
    }

    val s1 = dropBefore(str, "@")
    val s2 = dropBefore(s1, ":")
    getBefore(s2, "/")
  }

  /**
   * Added to the tab pane empty in start; showClusterWeights sets clusterNode as its content on
   * its first call.
   */
  val tabCluster: Tab = new Tab("Cluster")
  /**
   * Chart fed by every add* method. addGraf initialises it once and places it in grafSplitPane.
   * printGraf reads its lseries, charts and backgroundCharts to rebuild a copy.
   */
  val chart = new MultipleAxesLineChart()

  /**
   * These display names are passed to chart.addSeries as field names, serve as keys into
   * _fieldColor and make up the entries of columns.
   */
  val transactionName = "Transaction"
  val rpsName = "RPS"
  val sbName = "Sent bytes"
  val rbName = "Received bytes"
  val respName = "Average response time"
  val devName = "Deviation"
  val minName = "Minimum time"
  val maxName = "Maximum time"
  val countErrorName = "% errors"
  val lagKafkaName = "Kafka lags"

  /**
   * Metric names in display order; as a def, it builds a new List on every call.
   */
  def columns: List[String] = List(rpsName, sbName, rbName, minName, respName, proc0Name, proc1Name,
    proc2Name, proc3Name, maxName, devName, countErrorName, lagKafkaName)

  val bigStroke: Double = 2.1
  /**
   * Used for every per-request line and every per-Kafka-URL lag line.
   */
  val smallStroke = 1.0
  val middleStroke: Double = 1.7

  /**
   * Base colour per metric name. As a def, the Map is rebuilt on each lookup through fieldColor.
   * The add* methods pass each colour through fluctuation, so every line varies its metric's base
   * colour.
   */
  def _fieldColor: Map[String, Color] = Map(
    rpsName -> Color.BLUE,
    sbName -> Color.VIOLET,
    rbName -> Color.NAVY,
    respName -> Color.OLIVEDRAB,
    devName -> Color.GREY,
    minName -> Color.OLIVE,
    proc0Name -> Color.GREEN,
    proc1Name -> Color.ORANGE,
    proc2Name -> Color.CHOCOLATE,
    proc3Name -> Color.ROSYBROWN,
    maxName -> Color.BROWN,
    countErrorName -> Color.RED,
    lagKafkaName -> Color.GRAY
  )

  var _lblStartedTesters: Label = _

  /**
   * Created on first access and cached in _lblStartedTesters; tablesNode is its only reader in
   * this object.
   */
  def lblStartedTesters: Label = {
    if (_lblStartedTesters == null) {
      _lblStartedTesters = new Label("Number of started virtual users")
    }
    _lblStartedTesters
  }

  /**
   * The value Text nodes below pair by position with the labels in tablesNode. Code off the FX
   * thread changes them through setText, which defers the change to the FX thread.
   */
  val viewStartedTesters = new Text("")
  /**
   * Formatted once, when the object initialises, and not refreshed afterwards.
   */
  val viewDate = new Text(DateTimeFormatter.ofPattern("yyyy/MM/dd").format(LocalDate.now))

  val lblNameTest = new Label("Scenario name")
  val viewNameTest = new Text("")

  val lblStartTest = new Label("Test start time")
  /**
   * Holds the object's creation time until showTestStart overwrites it with the real start time.
   */
  val viewStartTest = new Text(Util.currentTime)

  val lblFinishTest = new Label("Test finish time")
  val viewFinishTest = new Text("")

  val lblStoppedTesters = new Label("Number of virtual users that completed work")
  val viewFinishTesters = new Text("")

  val lblErrorTesters = new Label("Number of virtual users that ended with an error")
  val viewErrorTesters = new Text("")

  /**
   * Points of working virtual users over time. addGraf and printGraf both set this list as their
   * series data, so one addWorkingTesters call feeds both charts.
   */
  val dataWorkingTesters: ObservableList[XYChart.Data[Number, Number]] = FXCollections.observableArrayList()

  /**
   * One map per metric, from transaction name to its aggregate line. The matching *Requests map
   * goes from transaction name to request name (for lags, Kafka URL) to that line. The outer entry
   * is put on the caller thread before the runLater, while the inner map is filled later on the FX
   * thread.
   */
  val rpsSeries: mutable.Map[String, XYChart.Series[Number, Number]] = mutable.Map()
  val rpsSeriesRequests: mutable.Map[String, mutable.Map[String, XYChart.Series[Number, Number]]] = mutable.Map()
  val sbSeries: mutable.Map[String, XYChart.Series[Number, Number]] = mutable.Map()
  val sbSeriesRequests: mutable.Map[String, mutable.Map[String, XYChart.Series[Number, Number]]] = mutable.Map()
  val rbSeries: mutable.Map[String, XYChart.Series[Number, Number]] = mutable.Map()
  val rbSeriesRequests: mutable.Map[String, mutable.Map[String, XYChart.Series[Number, Number]]] = mutable.Map()
  val respSeries: mutable.Map[String, XYChart.Series[Number, Number]] = mutable.Map()
  val respSeriesRequests: mutable.Map[String, mutable.Map[String, XYChart.Series[Number, Number]]] = mutable.Map()
  val proc0Series: mutable.Map[String, XYChart.Series[Number, Number]] = mutable.Map()
  val proc0SeriesRequests: mutable.Map[String, mutable.Map[String, XYChart.Series[Number, Number]]] = mutable.Map()
  val proc1Series: mutable.Map[String, XYChart.Series[Number, Number]] = mutable.Map()
  val proc1SeriesRequests: mutable.Map[String, mutable.Map[String, XYChart.Series[Number, Number]]] = mutable.Map()
  val proc2Series: mutable.Map[String, XYChart.Series[Number, Number]] = mutable.Map()
  val proc2SeriesRequests: mutable.Map[String, mutable.Map[String, XYChart.Series[Number, Number]]] = mutable.Map()
  val proc3Series: mutable.Map[String, XYChart.Series[Number, Number]] = mutable.Map()

  val proc3SeriesRequests: mutable.Map[String, mutable.Map[String, XYChart.Series[Number, Number]]] = mutable.Map()
  val devSeries: mutable.Map[String, XYChart.Series[Number, Number]] = mutable.Map()
  val devSeriesRequests: mutable.Map[String, mutable.Map[String, XYChart.Series[Number, Number]]] = mutable.Map()
  val minSeries: mutable.Map[String, XYChart.Series[Number, Number]] = mutable.Map()
  val minSeriesRequests: mutable.Map[String, mutable.Map[String, XYChart.Series[Number, Number]]] = mutable.Map()
  val maxSeries: mutable.Map[String, XYChart.Series[Number, Number]] = mutable.Map()
  val maxSeriesRequests: mutable.Map[String, mutable.Map[String, XYChart.Series[Number, Number]]] = mutable.Map()
  val percSeries: mutable.Map[String, List[XYChart.Series[Number, Number]]] = mutable.Map()
  val percSeriesRequests: mutable.Map[String, mutable.Map[String, List[XYChart.Series[Number, Number]]]] = mutable.Map()
  val countErrorSeries: mutable.Map[String, XYChart.Series[Number, Number]] = mutable.Map()
  val countErrorSeriesRequests: mutable.Map[String, mutable.Map[String, XYChart.Series[Number, Number]]] = mutable.Map()
  val lagsSeries: mutable.Map[String, XYChart.Series[Number, Number]] = mutable.Map()
  val lagsSeriesRequests: mutable.Map[String, mutable.Map[String, XYChart.Series[Number, Number]]] = mutable.Map()

  /**
   * Time axis of the live chart. addGraf sets it to run from 0 to scenarioDuration, and moveGraf
   * widens the upper bound. printGraf copies its bounds into a new axis.
   */
  val xAxis = new NumberAxis()
  /**
   * Text mirrors of the axis bounds. upperBound follows scenarioDuration in showTestStart and
   * moveGraf, and lowerBound starts at "0".
   */
  val upperBound: TextField = new TextField()
  val lowerBound: TextField = new TextField("0")
  /**
   * Set by addGraf on its first call, so later calls return without rebuilding the chart.
   */
  var isGrafAdded = false
  var _grafPane: SplitPane = _
  /**
   * Null until addGraf creates it, so redrawLegend does nothing before the graph exists.
   */
  var legendPane: StackPane = null

  /**
   * Replaces the legend pane's content with a fresh chart.getControls() node. It is called after
   * new series are added, and always from inside a runLater task in addLags and addRequests.
   */
  def redrawLegend(): Unit = {
    if (legendPane != null) {
      legendPane.getChildren.clear()
      legendPane.getChildren.add(chart.getControls())
    }
  }

  /**
   * Created on first use. start wraps it in the Graphs tab, and addGraf later replaces its items
   * with the chart and the scrolling legend.
   */
  def grafSplitPane: SplitPane = {
    if (_grafPane == null) {
      _grafPane = new SplitPane()
      _grafPane.setOrientation(Orientation.VERTICAL)
    }
    _grafPane
  }

  /**
   * Names missing from _fieldColor fall back to aqua.
   */
  def fieldColor(field: String): Color = _fieldColor.getOrElse(field, Color.AQUA)

  val directoryChooser: DirectoryChooser = new DirectoryChooser()
  val buttonStop = new ExtButton("")
  // The stop button starts disabled; ExtButton.setEnable turns it on later, and makeToolBar's icon
  // hook reads the current state.
  buttonStop.setDisable(true)
  val buttonReport = new ExtButton("")
  val buttonStopCluster = new ExtButton("")
  val buttonRefreshCluster = new ExtButton("")
  val menuBar = new MenuBar()
  val menuRun = new Menu("Run")
  val toolBar = new ToolBar()
  /**
   * Set first thing in start. makeMenuBar binds the menu bar width to it, and printGraf sizes and
   * owns its window from it, so both throw NullPointerException if called before start.
   */
  var primaryStage: Stage = _

  /**
   * Backing list of the Additional tab's table, so rows added here appear there. As with any list
   * bound to a shown JavaFX control, changes belong on the FX thread.
   */
  val errorTestersRecs: ObservableList[ErrorTestersRec] = FXCollections.observableArrayList()

  def bindWindowActions(ctx: ActorContext[Event]): Unit = {
    // Closes the window and marks closedWindow before deciding what to do next. While stoppedTest
    // is false, StopTest goes to the actor. Once it is true, the process exits at once.
    buttonStop.setOnAction { _ =>
      buttonStop.getScene.getWindow.asInstanceOf[Stage].close()
      closedWindow.set(true)
      if (!stoppedTest.get()) {
        ctx.self ! StopTest
      } else {
        System.exit(0)
      }
    }

    buttonRefreshCluster.setOnAction{ _ =>
      // The receptionist sends its Listing reply to listingResponseAdapter, not back to this
      // handler.
      ctx.system.receptionist ! Receptionist.Find(OTApp.TestServiceKey, listingResponseAdapter)
    }

    // start routes the window's close request to onCloseWindow, so this binding must happen before
    // the user closes the window. It always exits the process, and marks closedWindow first only
    // when isThereScenario holds.
    onCloseWindow = () => {
      if (isThereScenario) closedWindow.set(true)
      System.exit(0)
    }
  }

  /**
   * On click the button is disabled, the bar data is cleared and StopCluster goes to the actor.
   * Then a repeating Tick, keyed by Tick, fires every 10 seconds. Pekko timers replace any running
   * timer with the same key, so only one such timer runs. showClusterWeights re-enables the
   * button.
   */
  def bindStopCluster(ctx: ActorContext[Event], timers: TimerScheduler[Event]): Unit = {
    buttonStopCluster.setOnAction{ _ =>
      buttonStopCluster.setEnable(false)
      weightSeries.getData.clear()
      pingSeries.getData.clear()
      ctx.self ! StopCluster
      timers.startTimerWithFixedDelay(Tick, Tick, 10.seconds)
    }
  }

  /**
   * Defers its work to the FX thread. The first call installs clusterNode, which builds the bars
   * itself. Later calls rebuild the bars only if the weights changed, and re-enable the stop
   * button that bindStopCluster disabled.
   */
  def showClusterWeights(): Unit = {
    Platform.runLater(() => {
      if (!clusterNodeIsCreated) {
        tabCluster.setContent(clusterNode)
      } else {
        refreshClusterSeries()
        buttonStopCluster.setEnable(true)
      }
    })
  }

  /**
   * Undoes the menuRun.setDisable(true) that runs when a scenario item is chosen in makeMenuBar.
   */
  def enableMenuRun(): Unit = {
    Platform.runLater(() => menuRun.setDisable(false))
  }

  /**
   * Lets code off the FX thread update a Text node; the new text shows once the FX thread runs the
   * task.
   */
  def setText(t: Text, s: String): Unit = {
    Platform.runLater(() => t.setText(s))
  }

  /**
   * The title shows "name - description", or the name alone when description is empty. The start
   * time is reset to now. addGraf runs here on the FX thread, so the graph is built only when a
   * test starts.
   */
  def showTestStart(): Unit = {
    Platform.runLater(() => {
      if (!description.isEmpty)
        viewNameTest.setText(name + " - " + description)
      else
        viewNameTest.setText(name)
      viewStartTest.setText(Util.currentTime)

      // The text mirror is set to scenarioDuration in the same task where addGraf uses it for the
      // axis bound.
      upperBound.setText(scenarioDuration.toString)
      addGraf()
    })
  }

  /**
   * workingTesters is read on the calling thread, so the point records the count at call time, not
   * when the FX thread runs; dur is the x value.
   */
  def addWorkingTesters(dur: Double): Unit = {
    val testers = workingTesters
    Platform.runLater(() => dataWorkingTesters.add(new XYChart.Data(dur, testers)))
  }
  
  /**
   * Grows scenarioDuration by 10% and rounds it up to a whole number: 10 becomes 11, and 11
   * becomes 12.1 and then 13. The field changes on the caller thread; only the axis and text
   * updates go to the FX thread.
   */
  def moveGraf(): Unit = {
    scenarioDuration = scenarioDuration * 1.1
    scenarioDuration = Math.ceil(scenarioDuration)
    Platform.runLater{() =>
      xAxis.setUpperBound(scenarioDuration)
      upperBound.setText(scenarioDuration.toString)
    }
  }

  /**
   * Each channel and the opacity pass through ExtColor.restr with a separate ExtColor.randFluct
   * draw, so every line gets its own shade of its metric's base colour. The Color constructor
   * throws IllegalArgumentException if any component leaves 0..1.
   */
  def fluctuation(color: Color): Color = {
    val red = ExtColor.restr(color.getRed, ExtColor.randFluct)
    val green = ExtColor.restr(color.getGreen, ExtColor.randFluct)
    val blue = ExtColor.restr(color.getBlue, ExtColor.randFluct)
    val opa = ExtColor.restr(color.getOpacity, ExtColor.randFluct)
    new Color(red, green, blue, opa)
  }

  /**
   * The all-transactions line is drawn thickest (2.1), single transactions at 1.7, and per-request
   * lines at smallStroke (1.0).
   */
  def stroke(transactionName: String): Double = if (transactionName == Client.allTransactionsName) bigStroke else middleStroke

  /**
   * Builds a dash pattern with a space before each entry. It holds randInt(5)+2 entries, each
   * randInt(5)+3. If every draw returned 0, the result would be " 3 3". A new pattern is made for
   * each line added to the chart.
   */
  def randDasharray(): String = {
    val sb = new StringBuilder
    val count = ExtColor.randInt(5) + 2
    for (_ <- 0 until count) {
      sb.append(" ")
      sb.append(ExtColor.randInt(5) + 3)
    }
    sb.toString()
  }

  /**
   * Pattern shared by all the per-metric add* methods. An existing transaction line just gets one
   * point. Otherwise a new line and an empty request map are put in at once, and the method
   * returns true to signal that new lines went into the chart. Because the maps are filled before
   * the runLater, a second call before the FX task runs finds the series, and its point is queued
   * after the creation task (runLater keeps order).
   */
  def addRps(transactionName: String, dur: Double, rps: Double, requests: List[ReportRec]): Boolean = {
    var ret = false
    rpsSeries.get(transactionName) match {
      case Some(series) =>
        Platform.runLater(() => series.getData.add(new XYChart.Data(dur, rps)))
      case None =>
        ret = true

        val series = new XYChart.Series[Number, Number]()
        rpsSeries(transactionName) = series

        val m = mutable.Map[String, XYChart.Series[Number, Number]]()
        rpsSeriesRequests(transactionName) = m

        // On the FX thread: the first point, then the transaction line, then one thinner line per
        // request, each put into m under the request name.
        Platform.runLater{() =>
          series.getData.add(new XYChart.Data(dur, rps))
          chart.addSeries(rpsName, series, fluctuation(fieldColor(rpsName)), check = false, checkLineChart = false, stroke(transactionName), randDasharray(), transactionName, rpsName, null)

          // Requests not in this list are added later by addRequests, which finds m through
          // rpsSeriesRequests.
          requests.foreach { r =>
            val series = new XYChart.Series[Number, Number]()
            series.getData.add(new XYChart.Data(dur, r.rps))
            m(r.name) = series
            chart.addSeries(rpsName, series, fluctuation(fieldColor(rpsName)), check = false, checkLineChart = false, smallStroke, randDasharray(), r.name, rpsName, transactionName)
          }
        }
    }
    ret
  }

  /**
   * Mean response time per transaction on the "Time, ms" axis key; request lines use r.mean.
   */
  def addResp(transactionName: String, dur: Double, resp: Double, requests: List[ReportRec]): Boolean = {
    var ret = false
    respSeries.get(transactionName) match {
      case Some(series) =>
        Platform.runLater(() => series.getData.add(new XYChart.Data(dur, resp)))
      case None =>
        ret = true

        val series = new XYChart.Series[Number, Number]()
        respSeries(transactionName) = series

        val m = mutable.Map[String, XYChart.Series[Number, Number]]()
        respSeriesRequests(transactionName) = m

        Platform.runLater{() =>
          series.getData.add(new XYChart.Data(dur, resp))
          chart.addSeries("Time, ms", series, fluctuation(fieldColor(respName)), check = false, checkLineChart = false, stroke(transactionName), randDasharray(), transactionName, respName, null, invertAxis = false)

          requests.foreach { r =>
            val series = new XYChart.Series[Number, Number]()
            series.getData.add(new XYChart.Data(dur, r.mean))
            m(r.name) = series
            chart.addSeries("Time, ms", series, fluctuation(fieldColor(respName)), check = false, checkLineChart = false, smallStroke, randDasharray(), r.name, respName, transactionName, invertAxis = false)
          }
        }
    }
    ret
  }

  /**
   * Same pattern as addRps, plotting the minimum on the "Time, ms" axis key.
   */
  def addMin(transactionName: String, dur: Double, min: Double, requests: List[ReportRec]): Boolean = {
    var ret = false
    minSeries.get(transactionName) match {
      case Some(series) =>
        Platform.runLater(() => series.getData.add(new XYChart.Data(dur, min)))
      case None =>
        ret = true

        val series = new XYChart.Series[Number, Number]()
        minSeries(transactionName) = series

        val m = mutable.Map[String, XYChart.Series[Number, Number]]()
        minSeriesRequests(transactionName) = m

        Platform.runLater{() =>
          series.getData.add(new XYChart.Data(dur, min))
          chart.addSeries("Time, ms", series, fluctuation(fieldColor(minName)), check = false, checkLineChart = false, stroke(transactionName), randDasharray(), transactionName, minName, null, invertAxis = false)

          requests.foreach { r =>
            val series = new XYChart.Series[Number, Number]()
            series.getData.add(new XYChart.Data(dur, r.min))
            m(r.name) = series
            chart.addSeries("Time, ms", series, fluctuation(fieldColor(minName)), check = false, checkLineChart = false, smallStroke, randDasharray(), r.name, minName, transactionName, invertAxis = false)
          }
        }
    }
    ret
  }

  /**
   * Same flow as addRps for the maximum on the "Time, ms" key, with request lines from r.max.
   */
  def addMax(transactionName: String, dur: Double, max: Double, requests: List[ReportRec]): Boolean = {
    var ret = false
    maxSeries.get(transactionName) match {
      case Some(series) =>
        Platform.runLater(() => series.getData.add(new XYChart.Data(dur, max)))
      case None =>
        ret = true

        val series = new XYChart.Series[Number, Number]()
        maxSeries(transactionName) = series

        val m = mutable.Map[String, XYChart.Series[Number, Number]]()
        maxSeriesRequests(transactionName) = m

        Platform.runLater{() =>
          series.getData.add(new XYChart.Data(dur, max))
          chart.addSeries("Time, ms", series, fluctuation(fieldColor(maxName)), check = false, checkLineChart = false, stroke(transactionName), randDasharray(), transactionName, maxName, null, invertAxis = false)

          requests.foreach { r =>
            val series = new XYChart.Series[Number, Number]()
            series.getData.add(new XYChart.Data(dur, r.max))
            m(r.name) = series
            chart.addSeries("Time, ms", series, fluctuation(fieldColor(maxName)), check = false, checkLineChart = false, smallStroke, randDasharray(), r.name, maxName, transactionName, invertAxis = false)
          }
        }
    }
    ret
  }

  /**
   * Deviation on the "Time, ms" key. Unlike addResp, addMin and addMax, these addSeries calls pass
   * no invertAxis argument, so its default applies.
   */
  def addDev(transactionName: String, dur: Double, dev: Double, requests: List[ReportRec]): Boolean = {
    var ret = false
    devSeries.get(transactionName) match {
      case Some(series) =>
        Platform.runLater(() => series.getData.add(new XYChart.Data(dur, dev)))
      case None =>
        ret = true

        val series = new XYChart.Series[Number, Number]()
        devSeries(transactionName) = series

        val m = mutable.Map[String, XYChart.Series[Number, Number]]()
        devSeriesRequests(transactionName) = m

        Platform.runLater{() =>
          series.getData.add(new XYChart.Data(dur, dev))
          chart.addSeries("Time, ms", series, fluctuation(fieldColor(devName)), check = false, checkLineChart = false, stroke(transactionName), randDasharray(), transactionName, devName, null)

          requests.foreach { r =>
            val series = new XYChart.Series[Number, Number]()
            series.getData.add(new XYChart.Data(dur, r.deviation))
            m(r.name) = series
            chart.addSeries("Time, ms", series, fluctuation(fieldColor(devName)), check = false, checkLineChart = false, smallStroke, randDasharray(), r.name, devName, transactionName)
          }
        }
    }
    ret
  }

  /**
   * countError is plotted as given on the "%" axis key. Request lines derive theirs as
   * r.countError / (r.count + r.countError) * 100: 5 errors and a count of 95 give 5.0, and when
   * both are 0 the Double division gives NaN.
   */
  def addCountError(transactionName: String, dur: Double, countError: Double, requests: List[ReportRec]): Boolean = {
    var ret = false
    countErrorSeries.get(transactionName) match {
      case Some(series) =>
        Platform.runLater(() => series.getData.add(new XYChart.Data(dur, countError)))
      case None =>
        ret = true

        val series = new XYChart.Series[Number, Number]()
        countErrorSeries(transactionName) = series

        val m = mutable.Map[String, XYChart.Series[Number, Number]]()
        countErrorSeriesRequests(transactionName) = m

        Platform.runLater{() =>
          series.getData.add(new XYChart.Data(dur, countError))
          val color = fluctuation(fieldColor(countErrorName))
          // check is true only for the all-transactions line. Every line here passes
          // checkLineChart = true, as the Kafka lag lines do.
          chart.addSeries("%", series, color, check = transactionName == Client.allTransactionsName, checkLineChart = true, stroke(transactionName), randDasharray(), transactionName, countErrorName, null, invertAxis = false)

          requests.foreach { r =>
            val series = new XYChart.Series[Number, Number]()
            series.getData.add(new XYChart.Data(dur, r.countError.toDouble / (r.count + r.countError) * 100))
            m(r.name) = series
            chart.addSeries("%", series, fluctuation(fieldColor(countErrorName)), check = false, checkLineChart = true, smallStroke, randDasharray(), r.name, countErrorName, transactionName, invertAxis = false)
          }
        }
    }
    ret
  }

  /**
   * Kafka lag lines are keyed by URL from Client.kafkaLags rather than by request, and requests is
   * not read. An existing transaction gets an allLag point plus one point per URL it already has.
   * A URL seen for the first time gets a new line.
   */
  def addLags(transactionName: String, dur: Double, allLag: Long, requests: List[ReportRec]): Boolean = {
    var ret = false
    lagsSeries.get(transactionName) match {
      case Some(series) =>
        // Snapshot taken on the caller thread, so the FX task plots the lags as they were at call
        // time.
        val kafkaLags = Client.kafkaLags.toList
        Platform.runLater{() =>
          series.getData.add(new XYChart.Data(dur, allLag))

          val lags = lagsSeriesRequests(transactionName)
          kafkaLags.foreach {
            case (url, value) =>
              lags.get(url) match {
                case Some(s) =>
                  s.getData.add(new XYChart.Data(dur, value))
                case None =>
                  // A URL without a line gets a further runLater, queued behind the current task.
                  // There m is read from lagsSeriesRequests again, and the legend is redrawn once
                  // the line is added.
                  Platform.runLater{() =>
                    val series = new XYChart.Series[Number, Number]()
                    series.getData.add(new XYChart.Data(dur, value))
                    val m = lagsSeriesRequests(transactionName)
                    m(url) = series
                    chart.addSeries("Number of unprocessed messages in Kafka queues", series, fluctuation(fieldColor(lagKafkaName)), check = false, checkLineChart = true, smallStroke, randDasharray(), url, lagKafkaName, transactionName, invertAxis = false)
                    redrawLegend()
                  }
              }
          }
        }
      case None =>
        ret = true

        val series = new XYChart.Series[Number, Number]()
        lagsSeries(transactionName) = series

        val m = mutable.Map[String, XYChart.Series[Number, Number]]()
        lagsSeriesRequests(transactionName) = m

        // In this branch Client.kafkaLags is read on the FX thread when the task runs, not
        // snapshotted. check is true for the aggregate lag line whatever the transaction.
        Platform.runLater{() =>
          series.getData.add(new XYChart.Data(dur, allLag))
          chart.addSeries("Number of unprocessed messages in Kafka queues", series, fluctuation(fieldColor(lagKafkaName)), check = true, checkLineChart = true, stroke(transactionName), randDasharray(), transactionName, lagKafkaName, null, invertAxis = false)

          Client.kafkaLags.foreach {
            case (url, value) =>
              val series = new XYChart.Series[Number, Number]()
              series.getData.add(new XYChart.Data(dur, value))
              m(url) = series
              chart.addSeries("Number of unprocessed messages in Kafka queues", series, fluctuation(fieldColor(lagKafkaName)), check = false, checkLineChart = true, smallStroke, randDasharray(), url, lagKafkaName, transactionName, invertAxis = false)
          }
        }
    }
    ret
  }

  /**
   * Plots the value under the proc0 key from proc. When that key is missing, an existing line gets
   * no point, while a new line is still created and added to the chart empty. Request lines are
   * handled the same way from r.proc.
   */
  def addProc0(transactionName: String, dur: Double, proc: Map[String, Double], requests: List[ReportRec]): Boolean = {
    var ret = false
    proc0Series.get(transactionName) match {
      case Some(series) =>
        proc.get(proc0) match {
          case Some(value) =>
            Platform.runLater(() => series.getData.add(new XYChart.Data(dur, value)))
          case None =>
        }
      case None =>
        ret = true

        val series = new XYChart.Series[Number, Number]()
        proc0Series(transactionName) = series

        val m = mutable.Map[String, XYChart.Series[Number, Number]]()
        proc0SeriesRequests(transactionName) = m

        Platform.runLater{() =>
          proc.get(proc0) match {
            case Some(value) =>
              series.getData.add(new XYChart.Data(dur, value))
            case None =>
          }
          chart.addSeries("Time, ms", series, fluctuation(fieldColor(proc0Name)), check = false, checkLineChart = false, stroke(transactionName), randDasharray(), transactionName, proc0Name, null, invertAxis = false)

          requests.foreach { r =>
            val series = new XYChart.Series[Number, Number]()
            r.proc.get(proc0) match {
              case Some(value) =>
                series.getData.add(new XYChart.Data(dur, value))
              case None =>
            }
            m(r.name) = series
            chart.addSeries("Time, ms", series, fluctuation(fieldColor(proc0Name)), check = false, checkLineChart = false, smallStroke, randDasharray(), r.name, proc0Name, transactionName, invertAxis = false)
          }
        }
    }
    ret
  }

  /**
   * Same as addProc0, for the proc1 key.
   */
  def addProc1(transactionName: String, dur: Double, proc: Map[String, Double], requests: List[ReportRec]): Boolean = {
    var ret = false
    proc1Series.get(transactionName) match {
      case Some(series) =>
        proc.get(proc1) match {
          case Some(value) =>
            Platform.runLater(() => series.getData.add(new XYChart.Data(dur, value)))
          case None =>
        }
      case None =>
        ret = true

        val series = new XYChart.Series[Number, Number]()
        proc1Series(transactionName) = series

        val m = mutable.Map[String, XYChart.Series[Number, Number]]()
        proc1SeriesRequests(transactionName) = m

        Platform.runLater{() =>
          proc.get(proc1) match {
            case Some(value) =>
              series.getData.add(new XYChart.Data(dur, value))
            case None =>
          }
          chart.addSeries("Time, ms", series, fluctuation(fieldColor(proc1Name)), check = false, checkLineChart = false, stroke(transactionName), randDasharray(), transactionName, proc1Name, null, invertAxis = false)

          requests.foreach { r =>
            val series = new XYChart.Series[Number, Number]()
            r.proc.get(proc1) match {
              case Some(value) =>
                series.getData.add(new XYChart.Data(dur, value))
              case None =>
            }
            m(r.name) = series
            chart.addSeries("Time, ms", series, fluctuation(fieldColor(proc1Name)), check = false, checkLineChart = false, smallStroke, randDasharray(), r.name, proc1Name, transactionName, invertAxis = false)
          }
        }
    }
    ret
  }

  /**
   * Same as addProc0, for the proc2 key.
   */
  def addProc2(transactionName: String, dur: Double, proc: Map[String, Double], requests: List[ReportRec]): Boolean = {
    var ret = false
    proc2Series.get(transactionName) match {
      case Some(series) =>
        proc.get(proc2) match {
          case Some(value) =>
            Platform.runLater(() => series.getData.add(new XYChart.Data(dur, value)))
          case None =>
        }
      case None =>
        ret = true

        val series = new XYChart.Series[Number, Number]()
        proc2Series(transactionName) = series

        val m = mutable.Map[String, XYChart.Series[Number, Number]]()
        proc2SeriesRequests(transactionName) = m

        Platform.runLater{() =>
          proc.get(proc2) match {
            case Some(value) =>
              series.getData.add(new XYChart.Data(dur, value))
            case None =>
          }
          chart.addSeries("Time, ms", series, fluctuation(fieldColor(proc2Name)), check = false, checkLineChart = false, stroke(transactionName), randDasharray(), transactionName, proc2Name, null, invertAxis = false)

          requests.foreach { r =>
            val series = new XYChart.Series[Number, Number]()
            r.proc.get(proc2) match {
              case Some(value) =>
                series.getData.add(new XYChart.Data(dur, value))
              case None =>
            }
            m(r.name) = series
            chart.addSeries("Time, ms", series, fluctuation(fieldColor(proc2Name)), check = false, checkLineChart = false, smallStroke, randDasharray(), r.name, proc2Name, transactionName, invertAxis = false)
          }
        }
    }
    ret
  }

  /**
   * Same as addProc0, for the proc3 key.
   */
  def addProc3(transactionName: String, dur: Double, proc: Map[String, Double], requests: List[ReportRec]): Boolean = {
    var ret = false
    proc3Series.get(transactionName) match {
      case Some(series) =>
        proc.get(proc3) match {
          case Some(value) =>
            Platform.runLater(() => series.getData.add(new XYChart.Data(dur, value)))
          case None =>
        }
      case None =>
        ret = true

        val series = new XYChart.Series[Number, Number]()
        proc3Series(transactionName) = series

        val m = mutable.Map[String, XYChart.Series[Number, Number]]()
        proc3SeriesRequests(transactionName) = m

        Platform.runLater{() =>
          proc.get(proc3) match {
            case Some(value) =>
              series.getData.add(new XYChart.Data(dur, value))
            case None =>
          }
          chart.addSeries("Time, ms", series, fluctuation(fieldColor(proc3Name)), check = false, checkLineChart = false, stroke(transactionName), randDasharray(), transactionName, proc3Name, null, invertAxis = false)

          requests.foreach { r =>
            val series = new XYChart.Series[Number, Number]()
            r.proc.get(proc3) match {
              case Some(value) =>
                series.getData.add(new XYChart.Data(dur, value))
              case None =>
            }
            m(r.name) = series
            chart.addSeries("Time, ms", series, fluctuation(fieldColor(proc3Name)), check = false, checkLineChart = false, smallStroke, randDasharray(), r.name, proc3Name, transactionName, invertAxis = false)
          }
        }
    }
    ret
  }

  /**
   * Sent bytes on the "Traffic, bytes" key, which addRb shares, so both metrics use one axis.
   */
  def addSb(transactionName: String, dur: Double, sb: Long, requests: List[ReportRec]): Boolean = {
    var ret = false
    sbSeries.get(transactionName) match {
      case Some(series) =>
        Platform.runLater(() => series.getData.add(new XYChart.Data(dur, sb)))
      case None =>
        ret = true

        val series = new XYChart.Series[Number, Number]()
        sbSeries(transactionName) = series

        val m = mutable.Map[String, XYChart.Series[Number, Number]]()
        sbSeriesRequests(transactionName) = m

        Platform.runLater{() =>
          series.getData.add(new XYChart.Data(dur, sb))
          chart.addSeries("Traffic, bytes", series, fluctuation(fieldColor(sbName)), check = false, checkLineChart = false, stroke(transactionName), randDasharray(), transactionName, sbName, null)

          requests.foreach { r =>
            val series = new XYChart.Series[Number, Number]()
            series.getData.add(new XYChart.Data(dur, r.sb))
            m(r.name) = series
            chart.addSeries("Traffic, bytes", series, fluctuation(fieldColor(sbName)), check = false, checkLineChart = false, smallStroke, randDasharray(), r.name, sbName, transactionName)
          }
        }
    }
    ret
  }

  /**
   * Received bytes, same flow as addSb, with request lines from r.rb.
   */
  def addRb(transactionName: String, dur: Double, rb: Long, requests: List[ReportRec]): Boolean = {
    var ret = false
    rbSeries.get(transactionName) match {
      case Some(series) =>
        Platform.runLater(() => series.getData.add(new XYChart.Data(dur, rb)))
      case None =>
        ret = true

        val series = new XYChart.Series[Number, Number]()
        rbSeries(transactionName) = series

        val m = mutable.Map[String, XYChart.Series[Number, Number]]()
        rbSeriesRequests(transactionName) = m

        Platform.runLater{() =>
          series.getData.add(new XYChart.Data(dur, rb))
          chart.addSeries("Traffic, bytes", series, fluctuation(fieldColor(rbName)), check = false, checkLineChart = false, stroke(transactionName), randDasharray(), transactionName, rbName, null)

          requests.foreach { r =>
            val series = new XYChart.Series[Number, Number]()
            series.getData.add(new XYChart.Data(dur, r.rb))
            m(r.name) = series
            chart.addSeries("Traffic, bytes", series, fluctuation(fieldColor(rbName)), check = false, checkLineChart = false, smallStroke, randDasharray(), r.name, rbName, transactionName)
          }
        }
    }
    ret
  }

  /**
   * Extends the per-request lines of one transaction for every metric except Kafka lags, all
   * inside one FX task. A metric is skipped while its request map for the transaction is absent,
   * that is, before the matching add* call created it. A request name new to a map gets a fresh
   * line, and the legend is redrawn once at the end.
   */
  def addRequests(transactionName: String, requests: List[ReportRec], dur: Double, _needRedrawLegend: Boolean): Unit = {
    Platform.runLater{() =>
      // Local copy, so new lines found in the loop can raise the flag; starting from the caller's
      // value merges both reasons into one redraw.
      var needRedrawLegend = _needRedrawLegend
      requests.foreach { r =>
        rpsSeriesRequests.get(transactionName) match {
          case Some(m) =>
            m.get(r.name) match {
              case Some(s) =>
                s.getData.add(new XYChart.Data(dur, r.rps))
              case None =>
                needRedrawLegend = true
                val series = new XYChart.Series[Number, Number]()
                series.getData.add(new XYChart.Data(dur, r.rps))
                m(r.name) = series
                chart.addSeries(rpsName, series, fluctuation(fieldColor(rpsName)), check = false, checkLineChart = false, smallStroke, randDasharray(), r.name, rpsName, transactionName)
            }
          case None =>
        }

        sbSeriesRequests.get(transactionName) match {
          case Some(m) =>
            m.get(r.name) match {
              case Some(s) =>
                s.getData.add(new XYChart.Data(dur, r.sb))
              case None =>
                needRedrawLegend = true
                val series = new XYChart.Series[Number, Number]()
                series.getData.add(new XYChart.Data(dur, r.sb))
                m(r.name) = series
                chart.addSeries("Traffic, bytes", series, fluctuation(fieldColor(sbName)), check = false, checkLineChart = false, smallStroke, randDasharray(), r.name, sbName, transactionName)
            }
          case None =>
        }

        rbSeriesRequests.get(transactionName) match {
          case Some(m) =>
            m.get(r.name) match {
              case Some(s) =>
                s.getData.add(new XYChart.Data(dur, r.rb))
              case None =>
                needRedrawLegend = true
                val series = new XYChart.Series[Number, Number]()
                series.getData.add(new XYChart.Data(dur, r.rb))
                m(r.name) = series
                chart.addSeries("Traffic, bytes", series, fluctuation(fieldColor(rbName)), check = false, checkLineChart = false, smallStroke, randDasharray(), r.name, rbName, transactionName)
            }
          case None =>
        }

        minSeriesRequests.get(transactionName) match {
          case Some(m) =>
            m.get(r.name) match {
              case Some(s) =>
                s.getData.add(new XYChart.Data(dur, r.min))
              case None =>
                needRedrawLegend = true
                val series = new XYChart.Series[Number, Number]()
                series.getData.add(new XYChart.Data(dur, r.min))
                m(r.name) = series
                chart.addSeries("Time, ms", series, fluctuation(fieldColor(minName)), check = false, checkLineChart = false, smallStroke, randDasharray(), r.name, minName, transactionName, invertAxis = false)
            }
          case None =>
        }

        respSeriesRequests.get(transactionName) match {
          case Some(m) =>
            m.get(r.name) match {
              case Some(s) =>
                s.getData.add(new XYChart.Data(dur, r.mean))
              case None =>
                needRedrawLegend = true
                val series = new XYChart.Series[Number, Number]()
                series.getData.add(new XYChart.Data(dur, r.mean))
                m(r.name) = series
                chart.addSeries("Time, ms", series, fluctuation(fieldColor(respName)), check = false, checkLineChart = false, smallStroke, randDasharray(), r.name, respName, transactionName, invertAxis = false)
            }
          case None =>
        }

        // proc values may be missing per request: an existing line then gets no point, while a new
        // line is still created, empty.
        proc0SeriesRequests.get(transactionName) match {
          case Some(m) =>
            m.get(r.name) match {
              case Some(s) =>
                r.proc.get(proc0) match {
                  case Some(value) =>
                    s.getData.add(new XYChart.Data(dur, value))
                  case None =>
                }
              case None =>
                needRedrawLegend = true
                val series = new XYChart.Series[Number, Number]()
                r.proc.get(proc0) match {
                  case Some(value) =>
                    series.getData.add(new XYChart.Data(dur, value))
                  case None =>
                }
                m(r.name) = series
                chart.addSeries("Time, ms", series, fluctuation(fieldColor(proc0Name)), check = false, checkLineChart = false, smallStroke, randDasharray(), r.name, proc0Name, transactionName, invertAxis = false)
            }
          case None =>
        }

        proc1SeriesRequests.get(transactionName) match {
          case Some(m) =>
            m.get(r.name) match {
              case Some(s) =>
                r.proc.get(proc1) match {
                  case Some(value) =>
                    s.getData.add(new XYChart.Data(dur, value))
                  case None =>
                }
              case None =>
                needRedrawLegend = true
                val series = new XYChart.Series[Number, Number]()
                r.proc.get(proc1) match {
                  case Some(value) =>
                    series.getData.add(new XYChart.Data(dur, value))
                  case None =>
                }
                m(r.name) = series
                chart.addSeries("Time, ms", series, fluctuation(fieldColor(proc1Name)), check = false, checkLineChart = false, smallStroke, randDasharray(), r.name, proc1Name, transactionName, invertAxis = false)
            }
          case None =>
        }

        proc2SeriesRequests.get(transactionName) match {
          case Some(m) =>
            m.get(r.name) match {
              case Some(s) =>
                r.proc.get(proc2) match {
                  case Some(value) =>
                    s.getData.add(new XYChart.Data(dur, value))
                  case None =>
                }
              case None =>
                needRedrawLegend = true
                val series = new XYChart.Series[Number, Number]()
                r.proc.get(proc2) match {
                  case Some(value) =>
                    series.getData.add(new XYChart.Data(dur, value))
                  case None =>
                }
                m(r.name) = series
                chart.addSeries("Time, ms", series, fluctuation(fieldColor(proc2Name)), check = false, checkLineChart = false, smallStroke, randDasharray(), r.name, proc2Name, transactionName, invertAxis = false)
            }
          case None =>
        }

        proc3SeriesRequests.get(transactionName) match {
          case Some(m) =>
            m.get(r.name) match {
              case Some(s) =>
                r.proc.get(proc3) match {
                  case Some(value) =>
                    s.getData.add(new XYChart.Data(dur, value))
                  case None =>
                }
              case None =>
                needRedrawLegend = true
                val series = new XYChart.Series[Number, Number]()
                r.proc.get(proc3) match {
                  case Some(value) =>
                    series.getData.add(new XYChart.Data(dur, value))
                  case None =>
                }
                m(r.name) = series
                chart.addSeries("Time, ms", series, fluctuation(fieldColor(proc3Name)), check = false, checkLineChart = false, smallStroke, randDasharray(), r.name, proc3Name, transactionName, invertAxis = false)
            }
          case None =>
        }

        maxSeriesRequests.get(transactionName) match {
          case Some(m) =>
            m.get(r.name) match {
              case Some(s) =>
                s.getData.add(new XYChart.Data(dur, r.max))
              case None =>
                needRedrawLegend = true
                val series = new XYChart.Series[Number, Number]()
                series.getData.add(new XYChart.Data(dur, r.max))
                m(r.name) = series
                chart.addSeries("Time, ms", series, fluctuation(fieldColor(maxName)), check = false, checkLineChart = false, smallStroke, randDasharray(), r.name, maxName, transactionName, invertAxis = false)
            }
          case None =>
        }

        devSeriesRequests.get(transactionName) match {
          case Some(m) =>
            m.get(r.name) match {
              case Some(s) =>
                s.getData.add(new XYChart.Data(dur, r.deviation))
              case None =>
                needRedrawLegend = true
                val series = new XYChart.Series[Number, Number]()
                series.getData.add(new XYChart.Data(dur, r.deviation))
                m(r.name) = series
                chart.addSeries("Time, ms", series, fluctuation(fieldColor(devName)), check = false, checkLineChart = false, smallStroke, randDasharray(), r.name, devName, transactionName)
            }
          case None =>
        }

        // Same percentage as addCountError's request lines; count and countError both 0 give NaN.
        countErrorSeriesRequests.get(transactionName) match {
          case Some(m) =>
            m.get(r.name) match {
              case Some(s) =>
                s.getData.add(new XYChart.Data(dur, r.countError.toDouble / (r.count + r.countError) * 100))
              case None =>
                needRedrawLegend = true
                val series = new XYChart.Series[Number, Number]()
                series.getData.add(new XYChart.Data(dur, r.countError.toDouble / (r.count + r.countError) * 100))
                m(r.name) = series
                chart.addSeries("%", series, fluctuation(fieldColor(countErrorName)), check = false, checkLineChart = true, smallStroke, randDasharray(), r.name, countErrorName, transactionName, invertAxis = false)
            }
          case None =>
        }
      }

      if (needRedrawLegend) redrawLegend()
    }
  }

  var _tabGraf: Tab = _

  /**
   * Created on first access and cached, wrapping grafSplitPane.
   */
  def tabGraf: Tab = {
    if (_tabGraf == null) {
      _tabGraf = new Tab("Graphs", grafSplitPane)
    }
    _tabGraf
  }

  /**
   * Builds the live graph once. A base LineChart of working virtual users goes to chart.init in
   * black at width 1.5, and the add* methods add the metric lines later. It runs on the FX thread
   * through showTestStart.
   */
  def addGraf(): Unit = {
    if (!isGrafAdded) {
      isGrafAdded = true

      xAxis.setLowerBound(0)
      // scenarioDuration must hold the planned length by now; moveGraf widens the bound later.
      xAxis.setUpperBound(scenarioDuration)

      val yAxis = new NumberAxis()
      yAxis.setLabel("Number of working virtual users")
      // Tick unit 1, since the y values count whole users.
      yAxis.setTickUnit(1)

      xAxis.setLabel("Time, minutes")
      // x values are minutes: n / 1440 gives days, and the remainder splits into hours and
      // minutes. 1440 shows "1d", 120 shows "2h" and 90 shows "30". 1500 shows "1h" because the
      // days are not shown once hours are set. toInt cuts off fractions.
      xAxis.setTickLabelFormatter(new StringConverter[Number] {
        override def toString(number: Number): String = {
          val n = number.doubleValue().toInt
          val d = n / 1440
          val hm = n % 1440
          val h = hm / 60
          val m = hm % 60

          if (h == 0 && m == 0 && d > 0) s"${d}d"
          else if (m == 0 && h > 0) s"${h}h"
          else s"$m"
        }

        // Parsing back is not supported and returns null.
        override def fromString(string: String): Number = null
      })

      val seriesStartedTesters = new XYChart.Series[Number, Number]()
      seriesStartedTesters.setData(dataWorkingTesters)
      seriesStartedTesters.setName("")

      val baseChart = new LineChart(xAxis, yAxis)
      baseChart.getData.add(seriesStartedTesters)

      chart.init(baseChart, Color.BLACK, 1.5)

      legendPane = new StackPane()

      val chartContainer: StackPane = new StackPane()

      StackPane.setMargin(chart, new Insets(40, 0, 0, 0))
      chartContainer.getChildren.add(chart)

      // Cleared first, so the split pane holds exactly the chart and the scrolling legend.
      grafSplitPane.getItems.clear()
      grafSplitPane.getItems.addAll(chartContainer, new ScrollPane(legendPane))
    }
  }

  /**
   * Builds File > Run from every class annotated with ShowScenario. Each fully qualified name is
   * split on '.' into a tree of SortedMaps, so "a.b.Load" becomes a -> b -> Load -> an empty map.
   * Empty maps are leaves, and the sorting gives alphabetical menus.
   */
  def makeMenuBar(): Unit = {
    // Needs primaryStage, which start sets before calling this.
    menuBar.prefWidthProperty.bind(primaryStage.widthProperty)
    val menuFile = new Menu("File")

    menuBar.getMenus.add(menuFile)

    menuFile.getItems.addAll(menuRun)

    val items = mutable.SortedMap[String, Any]()

    // Only the class names from the reflection scan are used at this stage.
    ReflectionUtils.getAnnotatedTypes(classOf[ShowScenario]).foreach{i =>
      val name = i.getName.split('.')
      var cur = items
      name.foreach {n =>
        cur.get(n) match {
          case Some(m) =>
            // Values are typed Any so one map type can nest. Every value put here is a SortedMap,
            // which the casts in addMenu rely on.
            cur = m.asInstanceOf[mutable.SortedMap[String, Any]]
          case None =>
            val m = mutable.SortedMap[String, Any]()
            cur(n) = m
            cur = m
        }
      }
    }

    // Walks the tree, rebuilding each full class name with path. A non-empty map becomes a
    // submenu; an empty one becomes a menu item.
    def addMenu(items: mutable.SortedMap[String, Any], menu: Menu, root: String): Unit = {
      def path(root: String, name: String) = if (root.isEmpty) name else root + "." + name

      items.foreach{
        case(name, m) =>
          val sub = m.asInstanceOf[mutable.SortedMap[String, Any]]
          if (sub.isEmpty) {
            // Each scenario class is instantiated here, while the menu is built, through its
            // no-argument constructor. A class without one throws NoSuchMethodException and stops
            // the menu build.
            val any = Class.forName(path(root, name)).getDeclaredConstructor().newInstance()

            // The first matching case wins. Max, Stress and Rel call scenario.apply() to build a
            // scenario just to read its name. A Script is labelled with its class path plus "
            // debug". Any other type throws and stops the menu build.
            val s = any match {
              case _: Script => path(root, name) + " debug"
              case a: DebugScenario => a.name
              case a: Scenario => a.name
              case a: Max => a.scenario.apply().name
              case a: Stress => a.scenario.apply().name
              case a: Rel => a.scenario.apply().name
              case a => throw ActionException("Undefined type of scenario " + a)
            }

            // The label shows "Name - scenario name" only when the two differ.
            val menuItem = new MenuItem(if (name != s) (name + " - " + s) else name)

            menuItem.setOnAction {_ =>
              Client.className = path(root, name)
              runScenario()
              // Locks the menu and the cluster refresh until enableMenuRun re-enables the menu.
              menuRun.setDisable(true)
              buttonRefreshCluster.setEnable(false)
            }

            menu.getItems.add(menuItem)
          } else {
            val newMenu = new Menu(name)
            menu.getItems.add(newMenu)
            // The path is passed down so leaves can rebuild the full class name: root "a.b" and
            // name "Load" give "a.b.Load".
            addMenu(sub, newMenu, path(root, name))
          }
      }
    }

    addMenu(items, menuRun, "")
  }

  /**
   * Styles the stop and report buttons. Each gets an onSetEnable hook that swaps in a new icon
   * with an enabled or disabled style class, which setEnable calls after toggling the disabled
   * state.
   */
  def makeToolBar(): Unit = {
    toolBar.getStyleClass.add("tool-bar")

    buttonStop.getStyleClass.add("tool-bar-button")
    buttonStop.setTooltip(new Tooltip("Stop test"))
    // A new icon node is created on every toggle.
    buttonStop.onSetEnable = { value =>
      val imStop = GlyphsDude.createIcon(FontAwesomeIcon.STOP)
      if (value) imStop.getStyleClass.add("stop-test-fill")
      else imStop.getStyleClass.add("tool-bar-fill-disabled")

      buttonStop.setGraphic(imStop)
    }

    // The client may have enabled it already, when the test starts before the window opens: the
    // icon shows the state the button has.
    buttonStop.onSetEnable(!buttonStop.isDisabled)

    toolBar.getItems.add(buttonStop)

    buttonReport.getStyleClass.add("tool-bar-button")
    buttonReport.setTooltip(new Tooltip("Generate report"))
    buttonReport.onSetEnable = { value =>
      val icon = GlyphsDude.createIcon(FontAwesomeIcon.FILE_POWERPOINT_ALT)
      if (value) icon.getStyleClass.add("save-fill")
      else icon.getStyleClass.add("tool-bar-fill-disabled")

      buttonReport.setGraphic(icon)
    }

    // Queued through runLater, so the report icon appears when the FX thread runs the task.
    buttonReport.setEnable(true)
    toolBar.getItems.add(buttonReport)

    // Does nothing while statsEngine is null. Report.make runs on the FX thread inside the
    // handler. Both setEnable calls are queued by runLater and run after the handler returns, in
    // order, leaving the button enabled.
    buttonReport.setOnAction(_ => {
      if (statsEngine != null) {
        buttonReport.setEnable(false)
        // The report is built from the stats log directory of the current runId.
        Report.make(Library.statsLogDirectory(runId).toString, Library.gatlingHome)
        buttonReport.setEnable(true)
      }
    })
  }

  var printPane: Pane = _
  
  /**
   * Opens a window holding a copy of the live graph and returns its layout pane. The axis bounds,
   * the working-users data list and each series in chart.lseries are passed to a new
   * MultipleAxesLineChart, so the copy shows the state at this moment.
   */
  def printGraf(): Pane = {
    val chartPrint = new MultipleAxesLineChart()
    val _xAxis = new NumberAxis()
    _xAxis.setLowerBound(xAxis.getLowerBound)
    _xAxis.setUpperBound(xAxis.getUpperBound)

    val yAxis = new NumberAxis()
    yAxis.setLabel("Number of working virtual users")
    yAxis.setTickUnit(1)

    _xAxis.setLabel("Time, minutes")
    // Same minute formatter as in addGraf; a change to one should be made in both.
    _xAxis.setTickLabelFormatter(new StringConverter[Number] {
      override def toString(number: Number): String = {
        val n = number.doubleValue().toInt
        val d = n / 1440
        val hm = n % 1440
        val h = hm / 60
        val m = hm % 60

        if (h == 0 && m == 0 && d > 0) s"${d}d"
        else if (m == 0 && h > 0) s"${h}h"
        else s"$m"
      }

      override def fromString(string: String): Number = null
    })

    val seriesStartedTesters = new XYChart.Series[Number, Number]()
    seriesStartedTesters.setData(dataWorkingTesters)
    seriesStartedTesters.setName("")

    val baseChart = new LineChart(_xAxis, yAxis)
    baseChart.getData.add(seriesStartedTesters)

    chartPrint.init(baseChart, Color.BLACK, 1.5)

    chart.lseries.foreach{
      case Series(key, series, lineColor, stroke, dasharray, transactionName, fieldName, master) =>
        val lineChart = chart.charts(key)
        // check and checkLineChart are recovered from the live chart. check is whether the series
        // is in its line chart's data now; checkLineChart is whether that chart is in
        // chart.backgroundCharts.
        val checkLineChart = chart.backgroundCharts.contains(lineChart)
        val check = lineChart.getData.contains(series)
        chartPrint.addSeries(key, series, lineColor, check, checkLineChart, stroke, dasharray, transactionName, fieldName, master)
    }

    val secondaryLayout = new BorderPane()
    secondaryLayout.setCenter(chartPrint)
    secondaryLayout.setBottom(chartPrint.getLegend())

    // The print window takes the primary stage's current size.
    val secondScene = new Scene(secondaryLayout, primaryStage.getWidth, primaryStage.getHeight)

    // New window (Stage)
    val printWindow = new Stage()
    printWindow.setTitle("Graph")
    printWindow.setScene(secondScene)

    // The primary window owns the print window
    printWindow.initOwner(primaryStage)

    printWindow.show()
    secondaryLayout
  }

  /**
   * Two columns in one grid row, labels on the left and values on the right, matched by position.
   * An entry added to one VBox needs one at the same index in the other.
   */
  def tablesNode: ScrollPane = {
    val tableGridPane = new GridPane()
    tableGridPane.getStyleClass.add("root-grid-pane")

    val lblDate = new Label("Date")

    val left = new VBox()
    left.getStyleClass.add("left-box")
    left.getChildren.addAll(
      lblDate,
      lblNameTest,
      lblStartTest,
      lblFinishTest,
      lblStartedTesters,
      lblStoppedTesters,
      lblErrorTesters
    )

    val right = new VBox(
      viewDate,
      viewNameTest,
      viewStartTest,
      viewFinishTest,
      viewStartedTesters,
      viewFinishTesters,
      viewErrorTesters
    )
    right.getStyleClass.add("right-box")

    tableGridPane.add(left, 0, 0)
    tableGridPane.add(right, 1, 0)

    val tableFlowPane = new FlowPane(tableGridPane)
    tableFlowPane.getStyleClass.add("root-grid-pane")

    val tablesScrollPane = new ScrollPane()
    tablesScrollPane.setFitToWidth(true)
    tablesScrollPane.setFitToHeight(true)
    tablesScrollPane.setContent(tableFlowPane)

    tablesScrollPane
  }

  /**
   * Builds the Additional tab: a heading over a table bound to errorTestersRecs, one row per cause
   * with its count.
   */
  def additionalNode: VBox = {
    val errorTestersTable = new TableView(errorTestersRecs)

    val nameErrorTesters = new TableColumn[ErrorTestersRec, String]("Cause")
    nameErrorTesters.setCellValueFactory(new PropertyValueFactory[ErrorTestersRec, String]("cause"))
    nameErrorTesters.setPrefWidth(700)
    errorTestersTable.getColumns.add(nameErrorTesters)

    // Typed Integer because the reflective lookup returns getCount's Int boxed.
    val valueErrorTesters = new TableColumn[ErrorTestersRec, Integer]("Count")
    valueErrorTesters.setCellValueFactory(new PropertyValueFactory[ErrorTestersRec, Integer]("count"))
    errorTestersTable.getColumns.add(valueErrorTesters)

    val additionalLeft = new VBox(
      new Label("Report on virtual users who did not start")
    )
    additionalLeft.getStyleClass.add("left-box")

    val additionalGridPane = new GridPane()
    additionalGridPane.getStyleClass.add("root-grid-pane")
    additionalGridPane.add(additionalLeft, 0, 0)

    val additionalVBox = new VBox(additionalGridPane, errorTestersTable)
    additionalVBox.getStyleClass.add("root-grid-pane")

    additionalVBox
  }

  /**
   * Bar series for the cluster tab: weight and ping as percentages of the maximum. pingSeries is
   * renamed on each refresh to show what 100% means.
   */
  val weightSeries = new XYChart.Series[Number, String]()
  weightSeries.setName("Weight")

  val pingSeries = new XYChart.Series[Number, String]()

  /**
   * Holds the current BarChart, which refreshClusterSeries replaces with a new one whenever the
   * weights change.
   */
  val clusterStackPane = new StackPane()
  var clusterNodeIsCreated = false

  /**
   * Sets the flag first so showClusterWeights installs this node only once. Both cluster buttons
   * start enabled.
   */
  def clusterNode: VBox = {
    clusterNodeIsCreated = true
    val toolBarCluster = new ToolBar()
    toolBarCluster.getStyleClass.add("tool-bar")

    buttonStopCluster.getStyleClass.add("tool-bar-button")
    buttonStopCluster.setTooltip(new Tooltip("Stop cluster"))
    buttonStopCluster.onSetEnable = { value =>
      val imStop = GlyphsDude.createIcon(FontAwesomeIcon.STOP)
      if (value) imStop.getStyleClass.add("stop-test-fill")
      else imStop.getStyleClass.add("tool-bar-fill-disabled")

      buttonStopCluster.setGraphic(imStop)
    }
    // setEnable queues the toggle and the icon hook, so the icon appears once the FX thread runs
    // that task.
    buttonStopCluster.setEnable(true)
    toolBarCluster.getItems.add(buttonStopCluster)

    buttonRefreshCluster.getStyleClass.add("tool-bar-button")
    buttonRefreshCluster.setTooltip(new Tooltip("Refresh"))
    buttonRefreshCluster.onSetEnable = { value =>
      val imRefresh = GlyphsDude.createIcon(FontAwesomeIcon.REFRESH)
      if (value) imRefresh.getStyleClass.add("refresh-fill")
      else imRefresh.getStyleClass.add("tool-bar-fill-disabled")

      buttonRefreshCluster.setGraphic(imRefresh)
    }
    buttonRefreshCluster.setEnable(true)
    toolBarCluster.getItems.add(buttonRefreshCluster)

    // Fills clusterStackPane before the VBox is returned. oldWeights makes this a no-op when the
    // weights are unchanged since the last refresh.
    refreshClusterSeries()

    new VBox(toolBarCluster, clusterStackPane)
  }

  /**
   * Node-to-weight pairs as a Set, so order, duplicates and ping play no part when
   * refreshClusterSeries compares with oldWeights.
   */
  def curWeights(): Set[(ActorRef[TestersNode.NodeCommand], Double)] = weights.map(w => w.node -> w.value).toSet

  /**
   * Starts null, so the first refreshClusterSeries call always sees a change.
   */
  var oldWeights: Set[(ActorRef[TestersNode.NodeCommand], Double)] = _

  /**
   * Rebuilds the bars only when the node weights changed. Each bar is a percentage of the largest
   * value, so weights 2 and 4 give 50 and 100. Bars are labelled host:port, with the port taken by
   * port from the node's actor reference string.
   */
  def refreshClusterSeries(): Unit = {
    if (oldWeights != curWeights()) {
      oldWeights = curWeights()
      weightSeries.getData.clear()
      pingSeries.getData.clear()

      // With no weights, the series are emptied but the current BarChart stays in
      // clusterStackPane.
      if (!weights.isEmpty) {
        val maxWeight = weights.map(w => w.value).max
        val maxPing = weights.map(w => w.ping).max
        // Dividing the largest ping by 1,000,000 gives the milliseconds that 100% stands for in
        // the ping series name.
        val ms = maxPing / 1000000D
        println(s"maxWeight $maxWeight, maxPing $maxPing, ms $ms")
        weights.foreach{i =>
          val x = i.value * 100 / maxWeight
          val y = i.host + ":" + port(i.node.toString)
          println(s"series1 x $x, y $y")
          weightSeries.getData.add(new XYChart.Data(x, y))
        }

        pingSeries.setName("Ping, 100% = " + ms + " ms")
        weights.foreach{i =>
          val x = i.ping * 100 / maxPing
          val y = i.host + ":" + port(i.node.toString)
          println(s"series2 x $x, y $y")
          pingSeries.getData.add(new XYChart.Data(x, y))
        }

        // A new BarChart is built on each change and replaces the old one in the pane.
        val xAxis = new NumberAxis()
        val yAxis = new CategoryAxis()

        val bc = new BarChart[Number, String](xAxis, yAxis)
        bc.setTitle("Weight/Ping in % per node")

        bc.getData.addAll(weightSeries, pingSeries)

        clusterStackPane.getChildren.clear()
        clusterStackPane.getChildren.add(bc)
      }
    }
  }

}

/**
 * JavaFX entry point. The UI state it shows lives in the companion object, so other threads reach
 * the same nodes.
 */
class TestMonitor extends Application {
  import TestMonitor._

  /**
   * primaryStage is set before makeMenuBar binds to its width. The window fills the primary
   * screen's visual bounds, which exclude areas such as a taskbar.
   */
  override def start(stage: Stage): Unit = {
    primaryStage = stage

    val primaryScreenBounds = Screen.getPrimary.getVisualBounds

    stage.setX(primaryScreenBounds.getMinX)
    stage.setY(primaryScreenBounds.getMinY)
    stage.setWidth(primaryScreenBounds.getWidth)
    stage.setHeight(primaryScreenBounds.getHeight)

    makeMenuBar()
    makeToolBar()

    // Vgrow ALWAYS lets the tab pane take the height left under the menu bar and toolbar.
    val tabPane = new TabPane {
      VBox.setVgrow(this, Priority.ALWAYS)
    }

    val tabTables = new Tab("Table", tablesNode)
    // A new Tab around the same grafSplitPane; the object's cached tabGraf is not used here.
    val tabGraf = new Tab("Graphs", grafSplitPane)
    val tabAdditional = new Tab("Additional", additionalNode)

    tabPane.getTabs.addAll(
      tabTables,
      tabGraf,
      tabAdditional,
      tabCluster
    )

    val rootVBox = new VBox(menuBar, toolBar, tabPane) {
      VBox.setVgrow(this, Priority.ALWAYS)
    }

    val scene = new Scene(rootVBox)
    // styles.css must sit at the classpath root: getResource returns null otherwise, and
    // toExternalForm throws. The style classes set on the toolbars and panes come from it.
    scene.getStylesheets.add(getClass.getResource("/styles.css").toExternalForm)

    stage.setTitle("Test Monitor")

    stage.setScene(scene)
    stage.show()

    val window = scene.getWindow
    // The close button goes through onCloseWindow, which bindWindowActions assigns.
    window.setOnCloseRequest{_ => onCloseWindow()}
  }
}
