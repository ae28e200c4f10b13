/*
 * Picks one branch by a key and forwards load steps to it, falling back to the else branch, or to
 * nothing, when the key has no entry. The key is read once per run, on the first coLoad, from
 * getKey or from the value named nameCond in scr.tc. It is kept until reset lets the next run read
 * it again. Init steps do not depend on the key: the then-branches run their init in turn, then
 * the else branch.
 */
package io.ot.branching

import io.ot.{CommonValues, Script, Scripter}
import org.apache.pekko.event.LoggingAdapter

import scala.collection.mutable

private[ot] class _DoSwitch(scr : Script, thenScripts : Map[Any,_Load], elseScripts : _Load, getKey : () => Any, nameCond : String) extends ScriptSteps with CommonValues{
  def log: LoggingAdapter = scr.log
  var curRange : Int = 0
  var _isLoadStepsEnd = false

  var key : Any = null
  override def isLoadStepsEnd: Boolean = _isLoadStepsEnd

  def reset() : Unit = {
    curRange = 0
    _isLoadStepsEnd = false
  }

  override def _start(scriptRunner: Scripter) = {
    reset()
    thenScripts.foreach(_._2._start(scriptRunner))
    if (elseScripts != null) elseScripts._start(scriptRunner)
  }

  override def subStart(): Unit = {
    reset()
    thenScripts.foreach(_._2.subStart())
    if (elseScripts != null) elseScripts.subStart()
  }

  override def _stoppedInit() = {
    reset()
    thenScripts.foreach(_._2._stoppedInit())
    if (elseScripts != null) elseScripts._stoppedInit()
  }

  override def nextLoadStep(): Unit = {
    // Uses the key chosen by the last coLoad. Until then key is null and the else path is taken.
    thenScripts.get(key) match {
      case Some(value) =>
        value.nextLoadStep()
        if (value.isLoadStepsEnd) {
          _isLoadStepsEnd = true
        }
      case None =>
        if (elseScripts != null){
          elseScripts.nextLoadStep()
          if (elseScripts.isLoadStepsEnd) {
            _isLoadStepsEnd = true
          }
        }else{
          _isLoadStepsEnd = true
        }
    }
  }

  override def coLoad = {
    // curRange acts only as a flag here: 0 means the key has not yet been read in this run.
    if (curRange == 0) {
      curRange += 1
      key = if (nameCond == null) getKey() else scr.tc.any(nameCond)
    }
    thenScripts.get(key) match {
      case Some(value) => value.coLoad
      case None => if (elseScripts != null) elseScripts.coLoad else empty
    }
  }

  override def showStep: String = {
    val step = thenScripts.get(key) match {
      case Some(value) => value.showStep
      case None => if (elseScripts != null) elseScripts.showStep else ""
    }
    "if " + key + ", " + step
  }

  // tracks which branches have finished their init steps
  val thenInit = mutable.HashMap() ++ thenScripts.map(t => t._1 -> false)
  /**
   * Init walks the then-branches in the map's key order, and listInit holds those not yet reached.
   * Taking head needs at least one then-branch.
   */
  var listInit = thenScripts.keys.toList
  var curInit = listInit.head
  listInit = listInit.tail
  override def nextInitStep(): Unit = {
    if (!thenInit(curInit)) {
      thenScripts(curInit).nextInitStep()
    } else if (elseScripts != null) {
      elseScripts.nextInitStep()
    }
  }

  override def isInitStepsEnd: Boolean = {
    // This check has side effects: when the current branch is done, it is marked and curInit moves
    // on. The call recurses, so a branch with no init steps left is passed over at once. With keys
    // A and B, A ending moves to B, and only after B ends does the else branch decide.
    if (thenScripts(curInit).isInitStepsEnd) {
      thenInit(curInit) = true
      if (listInit.nonEmpty) {
        curInit = listInit.head
        listInit = listInit.tail
        isInitStepsEnd
      } else if (elseScripts != null) {
        elseScripts.isInitStepsEnd
      } else {
        true
      }
    } else {
      false
    }
  }

  override def coInit = {
    if (!thenInit(curInit)) {
      thenScripts(curInit).coInit
    } else if (elseScripts != null) {
      elseScripts.coInit
    } else {
      empty
    }
  }

}
