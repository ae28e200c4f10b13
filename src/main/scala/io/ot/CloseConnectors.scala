/*
 * Message telling a Scripter to close its local data worker and then its cached connectors.
 */
package io.ot

case object CloseConnectors
