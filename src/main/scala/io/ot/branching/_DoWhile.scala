/*
 * Repeats its body as a do-while loop: the first pass always runs because isRangeEnd is false
 * while curRange is 0. After each finished pass, the condition, from condition or from the Boolean
 * named nameCond in scr.tc, decides whether the body restarts through subStart or the loop ends.
 */
package io.ot.branching

import io.ot.{CommonValues, Script, Scripter}
import org.apache.pekko.event.LoggingAdapter

private[ot] class _DoWhile(scr : Script, subScripts : _Load, condition : () => Boolean, nameCond : String, exitASAP : Boolean, counterName : String) extends ScriptSteps with CommonValues{

  def log: LoggingAdapter = scr.log

  var curRange = 0L
  var _isLoadStepsEnd = false
  def isRangeEnd = {
    if (curRange == 0){
      false
    }else{
      // The number of finished passes is written under counterName before the condition is
      // evaluated.
      if(counterName.nonEmpty) scr.tc(counterName) = curRange
      if (nameCond == null) !condition() else !scr.tc[Boolean](nameCond)
    }
  }

  override def isLoadStepsEnd: Boolean = _isLoadStepsEnd

  def reset() : Unit = {
    curRange = 0L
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
    if (subScripts.isLoadStepsEnd){
      curRange += 1L
      if (! isRangeEnd) {
        subScripts.subStart()
      }else{
        _isLoadStepsEnd = true
      }
    }
  }

  override def coLoad = {
    // With exitASAP the condition is checked on every step, so a false result returns empty in the
    // middle of a pass instead of waiting for the pass to end.
    if ((curRange == 0 || exitASAP) && isRangeEnd){
      empty
    }else{
      subScripts.coLoad
    }
  }

  override def showStep: String = {
    "doWhile " + curRange + ", " + subScripts.showStep
  }

  override def nextInitStep(): Unit = subScripts.nextInitStep()

  override def isInitStepsEnd: Boolean = subScripts.isInitStepsEnd

  override def coInit = subScripts.coInit

}
