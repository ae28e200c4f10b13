/*
 * Runs a block of sub-steps once. If building a request throws, it ends the block, logs the error,
 * records it on the current script and stops the user.
 */
package io.ot.branching

import io.ot.{CommonValues, Script, Scripter}
import io.ot.api.OTRequest
import io.utils.Util

class _StopUserOnFail(scr: Script, subScripts: _Load) extends ScriptSteps with CommonValues {
  var _isLoadStepsEnd: Boolean = false
  def log = scr.log

  override def isLoadStepsEnd = _isLoadStepsEnd

  def reset() = {
    _isLoadStepsEnd = false
  }

  override def _start(scriptRunner: Scripter) = {
    reset()
    subScripts._start(scriptRunner)
  }

  override def subStart(): Unit = {
    reset()
    subScripts.subStart()
  }

  override def _stoppedInit() = {
    reset()
    subScripts._stoppedInit()
  }

  override def nextLoadStep(): Unit = {
    subScripts.nextLoadStep()
    // The wrapper ends together with the block; nothing here repeats it.
    if (subScripts.isLoadStepsEnd) {
      _isLoadStepsEnd = true
    }
  }

  override def coLoad: OTRequest =
    // On failure, the request handed back is whatever stopUser returns. The error is recorded
    // under the runner id and the current step text.
    util.Try(subScripts.coLoad) match {
      case util.Failure(e) =>
        _isLoadStepsEnd = true
        log.error(e, s"Step ${scr.__h.scriptRunner.id}-${scr.__h.showStep} error")
        scr.__h.currentScript.__h.addError(s"${scr.__h.scriptRunner.id}-${scr.__h.showStep}", Util.currentTime, s"${scr.__h.showStep} - ${e.getMessage}")
        scr.stopUser()
      case util.Success(value) => value
    }

  override def showStep: String = s"StopUserOnFail ${subScripts.showStep}"

  override def nextInitStep(): Unit = subScripts.nextInitStep()

  override def isInitStepsEnd = subScripts.isInitStepsEnd

  override def coInit: OTRequest = subScripts.coInit
}
