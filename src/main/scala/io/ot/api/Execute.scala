/*
 * An immutable message that pairs an OTRequest with transaction name, name and id strings.
 */
package io.ot.api

case class Execute(request: OTRequest, transactionName: String, name: String, id: String)
