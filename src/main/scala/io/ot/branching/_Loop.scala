/*
 * Repeats the wrapped steps while a continue condition on the test context holds, optionally
 * exposing the pass count under counterName. isRangeEnd writes the counter and evaluates the
 * condition. coLoad checks it before the first pass and, with exitASAP, on every request.
 * nextLoadStep re-checks it after each finished pass and restarts the body. When timeBased, the
 * current clock time is stored under timestamp.counter before the body starts.
 */
package io.ot.branching

import io.ot.commons.session.TestContext
import io.ot.commons.validation._
import io.ot.{Client, Script, Scripter, CommonValues}
import io.ot.api.OTRequest
import io.ot.api.exception.ActionException

/** loop step in the scenario */
class _Loop(
         scr: Script, subScripts: _Load,
         continueCondition: (TestContext=>Validation[Boolean]), counterName: String,
         exitASAP: Boolean, timeBased: Boolean)
extends ScriptSteps with CommonValues {
    
    def log = scr.log
    
    var curRange: Long = 0L
    var _isLoadStepsEnd = false
    var started = false
    
    def isLoadStepsEnd: Boolean = _isLoadStepsEnd
    
    /**
     * The counter is stored first, as a Long when timeBased and otherwise converted to Int, so the
     * condition sees the current pass number; returns the negated condition.
     */
    def isRangeEnd(): Boolean = {
        if (counterName.nonEmpty) {
            if(timeBased)
                scr.tc.update(counterName, curRange)
            else
                scr.tc.update(counterName, curRange.asInstanceOf[Int])
        }
        continueCondition(scr.tc) match {
            case Success(value) => ! value
            case Failure(message) => throw ActionException(message)
        }
    
    }
    
    /**
     * Clearing started makes the next run check the condition again and, if timeBased, store a new
     * timestamp.
     */
    def reset(): Unit = {
        curRange = 0L
        _isLoadStepsEnd = false
        started = false
    }
    
    def `_start`(scriptRunner: Scripter): Unit = {
        reset()
        subScripts.`_start`(scriptRunner)
    }
    
    def `subStart`(): Unit = {
        reset()
        subScripts.`subStart`()
    }
    
    def `_stoppedInit`(): Unit = {
        reset()
        subScripts.`_stoppedInit`()
    }
    
    /**
     * Example with condition counter < 2: passes run with counter 0 and 1; after the second pass
     * curRange is 2, the condition is false and the loop ends.
     */
    def nextLoadStep(): Unit = {
        subScripts.nextLoadStep()
        if (subScripts.isLoadStepsEnd) {
            curRange += 1L
            if (! isRangeEnd()) {
                subScripts.subStart()
            } else {
                _isLoadStepsEnd = true
            }
        }
    }
    
    def coLoad: OTRequest = {
        // Stored on each call until the body sends its first step.
        if(!started && timeBased)
            scr.tc.update("timestamp.counter", Client.clock.nowMillis)
        // without exitASAP the condition is only checked before the first pass
        if(started && !exitASAP) {
            subScripts.coLoad
        } else if (isRangeEnd()) {
            empty
        } else {
            started = true
            subScripts.coLoad
        }
    }
    
    
    def showStep: String =  s"loop $curRange, ${subScripts.showStep}"
    
    
    def nextInitStep(): Unit = subScripts.nextInitStep()
    
    def isInitStepsEnd: Boolean = subScripts.isInitStepsEnd
    
    def coInit: OTRequest = subScripts.coInit
    
}
