package io.ot.monitor

import javafx.scene.chart.XYChart
import javafx.scene.paint.Color

/**
 * Holds the values one addSeries call appends to lseries: chart key, series, colour, stroke, dash
 * pattern and naming fields.
 */
case class Series(val key : String, val series: XYChart.Series[Number, Number],
                  val lineColor : Color, val stroke : Double, val dasharray:String,
                  val transactionName : String, val fieldName : String, val  master : String)
