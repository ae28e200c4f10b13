/*
 * Empty marker trait: mixing it in adds only this supertype, no members.
 */
package io.ot

trait CborSerializable
