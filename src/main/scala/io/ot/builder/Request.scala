/*
 * Contract for builders whose make yields an OTRequest.
 */
package io.ot.builder

import io.ot.api.OTRequest

trait Request {
  def make : OTRequest
}
