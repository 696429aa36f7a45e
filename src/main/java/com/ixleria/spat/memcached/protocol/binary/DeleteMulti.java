/*
 * Adds nothing to BinaryRequest; it inherits the header layout and encoding.
 */
package com.ixleria.spat.memcached.protocol.binary;

class DeleteMulti extends BinaryRequest {
}
