/*
 * Runs a wrapped script over and over. The range is either a fixed number of passes or one pass
 * for each set of values taken from named lists. reset runs on each of the three start paths: it
 * clears the counters and, for lists, writes each list's first value into the test context.
 * nextLoadStep counts a pass whenever the wrapped script's load steps end, then restarts it and
 * loads the next values. After the end, coLoad yields Empty, while init steps pass straight
 * through.
 */
package io.ot.branching

import io.ot.api.{Empty, OTRequest}
import io.ot.commons.session.el.ElCompiler
import io.ot.commons.validation.{Failure, Success}
import io.utils.Util
import io.ot.{Script, Scripter}

import scala.collection.mutable
class _Range(scr: Script, val script: Script, r: Any) extends ScriptSteps {
  /**
   * Holds the values still left for each key after the ones now in the test context; it is used
   * only when r is a Map.
   */
  var tailRange: mutable.HashMap[String, List[Any]] = mutable.HashMap[String, List[Any]]()
  var curRange: Long = 0
  var countRange: Long = 0
  var isRangeEnd: Boolean = false
  def log = scr.log

  // A templated value is expanded in the test context; a failure is recorded and ends the pass.
  private def expand(s: String): Any = ElCompiler.compile[Any](s)(scr.tc) match {
    case Success(v) => v
    case Failure(message) if scr.__h.scriptRunner != null =>
      scr.__h.addError(s"${scr.__h.scriptRunner.id}-${scr.__h.showStep}", Util.currentTime, message)
      scr.__h.setGotoEnd()
      // On failure the raw template string comes back, so the key is set to the unexpanded text.
      s
    case _ => s
  }

  def startCount(count: Long) = {
    curRange = 0
    scr.__h.curRange = 0
    countRange = count
    // A count of 0 ends the range before its first pass.
    isRangeEnd = count == 0
  }

  def reset() = {
    // r must be an Int, a Long or a Map of lists, or the match fails. Each list needs at least one
    // value, because its head is taken here.
    r match {
      case count: Int =>
        startCount(count)
      case count: Long =>
        startCount(count)
      case range: Map[String@unchecked, List[Any]@unchecked] =>
        tailRange.clear()
        curRange = 0
        scr.__h.curRange = 0
        countRange = 0
        isRangeEnd = false
        range.foreach {
          case (k, v) =>
            val vv = v.head match {
              case sValue: String if sValue.contains(io.ot.Library.templateStr) && !scr.__h.stopped =>
                expand(sValue)
              case other => other
            }
            scr.tc.update(k, vv)
            tailRange(k) = v.tail
        }
    }
  }

  override def _start(scriptRunner: Scripter) = {
    reset()
    script.__h._start(scriptRunner)
  }

  override def subStart(): Unit = {
    reset()
    script.__h.subStart()
  }

  override def _stoppedInit() = {
    reset()
    script.__h._stoppedInit()
  }

  override def nextLoadStep(): Unit = {
    script.__h.nextLoadStep()
    if (script.__h.isLoadStepsEnd) {
      curRange += 1
      if (!isRangeEnd) {
        scr.__h.curRange = curRange
        script.__h.subStart()
        r match {
          case _: Int | _: Long =>
            // A countRange of -1 never ends the range. With a count of 3, passes end at curRange
            // 1, 2 and 3, and the third sets the end. subStart has already restarted the script,
            // but coLoad then returns Empty.
            if (countRange != -1 && curRange == countRange) isRangeEnd = true
          // The range ends after the pass of the last values: the shortest list decides how long
          // the range runs.
          case _: Map[String @unchecked, List[Any] @unchecked] =>
            // For a -> (1, 2) and b -> (x, y, z), pass one uses 1 and x and pass two uses 2 and y.
            // Then a's tail is empty, so the range ends after two passes.
            if (tailRange.values.exists(_.isEmpty)) isRangeEnd = true
            else tailRange.foreach {
              case (k, v) =>
                val vv = v.head match {
                  case sValue: String if sValue.contains(io.ot.Library.templateStr) && !scr.__h.stopped =>
                    expand(sValue)
                  case other => other
                }
                scr.tc.update(k, vv)
                tailRange(k) = v.tail
            }
        }
      }
    }
  }

  override def coLoad: OTRequest = if (isRangeEnd) Empty else script.__h.coLoad

  override def showStep: String = s"curRange $curRange, ${script.__h.showStep}"

  override def isLoadStepsEnd = isRangeEnd

  override def nextInitStep(): Unit = script.__h.nextInitStep()

  override def isInitStepsEnd = script.__h.isInitStepsEnd

  override def coInit: OTRequest = script.__h.coInit
}
