/*
 * Chooses between two wrapped step lists by a condition on the test context and forwards loading
 * to the chosen one. Lifecycle calls go to both branches, while nextLoadStep and showStep follow
 * whichever branch coLoad picked. Init steps run the then branch to its end first, then the else
 * branch.
 */
package io.ot.branching

import io.ot.commons.session.TestContext
import io.ot.commons.validation._
import io.ot.{Script, Scripter, CommonValues}
import io.ot.api.OTRequest
import io.ot.api.exception.ActionException

/** If statement in the scenario */
class _If(
		 scr: Script, thenScripts: _Load, elseScripts: _Load, condition: (TestContext=>Validation[Boolean]))
extends ScriptSteps with CommonValues {

    def log = scr.log

    var curRange = 0
    var _isLoadStepsEnd = false
    /**
     * Result of the last evaluation; reset leaves it, so it keeps the previous run's value until
     * the next first coLoad, and it is false before any.
     */
    var cond: Boolean = false

    def isLoadStepsEnd: Boolean = _isLoadStepsEnd

    def reset(): Unit = {
        curRange = 0
        _isLoadStepsEnd = false
    }

    /**
     * Both branches are started, because the choice is made only later, in coLoad.
     */
    def `_start`(scriptRunner: Scripter): Unit = {
        reset()
        thenScripts.`_start`(scriptRunner)
        elseScripts.`_start`(scriptRunner)
    }

    def `subStart`(): Unit = {
        reset()
        thenScripts.`subStart`()
        elseScripts.`subStart`()
    }

    def `_stoppedInit`(): Unit = {
        reset()
        thenScripts.`_stoppedInit`()
        elseScripts.`_stoppedInit`()
    }

    /**
     * The statement ends exactly when the chosen branch ends.
     */
    def nextLoadStep(): Unit = {
        if(cond) {
            thenScripts.nextLoadStep()
            if(thenScripts.isLoadStepsEnd){
                _isLoadStepsEnd = true
            }
        } else {
            elseScripts.nextLoadStep()
            if(elseScripts.isLoadStepsEnd){
                _isLoadStepsEnd = true
            }
        }

    }

    /**
     * The condition is evaluated once per run, on the first coLoad; curRange latches it until
     * reset. A Failure throws ActionException.
     */
    def coLoad: OTRequest = {
        if(curRange == 0) {
            curRange += 1
            cond = condition(scr.tc) match {
                case Success(value) => value
                case Failure(message) => throw ActionException(message)
            }
        }
        if(cond) {
            thenScripts.coLoad
        } else {
            elseScripts.coLoad
        }
    }

    /**
     * Reports whatever cond holds now, which may be a stale or default value before coLoad runs.
     */
    def showStep: String = {
        val step = if(cond) thenScripts.showStep else elseScripts.showStep
        s"if $cond, $step"
    }

    /**
     * Routes each init step to the then branch until isInitStepsEnd flips thenInit, then to the
     * else branch.
     */
    def nextInitStep(): Unit = {
        if(!thenInit) thenScripts.nextInitStep() else elseScripts.nextInitStep()
    }

    var thenInit = false

    /**
     * Also sets thenInit, which nextInitStep and coInit read; reset never clears it.
     */
    def isInitStepsEnd: Boolean = {
        if(thenScripts.isInitStepsEnd) {
            thenInit = true
            elseScripts.isInitStepsEnd
        } else
            false
    }

    def coInit: OTRequest = {
        if(!thenInit) thenScripts.coInit else elseScripts.coInit
    }

}
