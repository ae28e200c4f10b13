/*
 * An immutable message that carries an OTRequest together with its integer step index idStep.
 */
package io.ot.api

final case class OpenConnector(request: OTRequest, idStep: Int)
