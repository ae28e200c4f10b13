/*
 * Payload-free message; as a case object it has exactly one instance.
 */
package io.ot

case object Close
