/*
 * Stand-in for media3's util classes (not served under these names): a listener-set event and a byte array
 * read from a moving position.
 */
package mediautil

interface ListenerEvent {
    fun onRegistryInternal(value: Any?)
}

class ParsableBytes(private val data: ByteArray) {
    var position = 0

    fun bytesLeft() = data.size - position

    fun readUnsignedByte() = data[position++].toInt() and 0xFF

    fun readUnsignedShort() = (readUnsignedByte() shl 8) or readUnsignedByte()

    fun readInt() = (readUnsignedShort() shl 16) or readUnsignedShort()

    fun readBytes(length: Int): ByteArray = data.copyOfRange(position, position + length).also { position += length }
}
