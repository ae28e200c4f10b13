/*
 * Factory producing a Scenario through apply; Max, Rel and Stress each hold one.
 */
package io.ot

import io.utils.{AnyExtension, MapExtension}

trait ScenarioObj extends AnyExtension with MapExtension {
  def apply():Scenario
}
