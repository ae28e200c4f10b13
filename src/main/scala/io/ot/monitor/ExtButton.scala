/*
 * A Button whose setEnable runs on the FX thread, setting disabled to the opposite, then calls
 * onSetEnable if set.
 */
package io.ot.monitor

import javafx.application.Platform
import javafx.scene.control.Button

class ExtButton(txt: String) extends Button(txt) {
  def setEnable(value: Boolean): Unit = {
    Platform.runLater(() => {
      setDisable(!value)
      if (onSetEnable != null) onSetEnable(value)
    })
  }
  var onSetEnable: Boolean => Unit = null
}
