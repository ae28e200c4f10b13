/*
 * OTRequest is a marker trait with no members, extended by each request class and object here.
 */
package io.ot.api

trait OTRequest
