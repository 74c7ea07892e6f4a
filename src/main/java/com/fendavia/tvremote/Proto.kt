package com.fendavia.tvremote

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/** The protobuf wire format, as far as the Android TV remote protocol needs it. */
object Proto {
    private const val VARINT = 0
    private const val LENGTH = 2

    class Writer {
        private val out = ByteArrayOutputStream()

        fun int_(field: Int, value: Long) = apply { varint(out, (field shl 3 or VARINT).toLong()); varint(out, value) }

        fun string(field: Int, value: String) = bytes(field, value.toByteArray(Charsets.UTF_8))

        fun bytes(field: Int, value: ByteArray) = apply {
            varint(out, (field shl 3 or LENGTH).toLong()); varint(out, value.size.toLong()); out.write(value)
        }

        fun message(field: Int, value: Writer) = bytes(field, value.toByteArray())

        fun toByteArray(): ByteArray = out.toByteArray()
    }

    /** A parsed message: each field's last value, a Long for varints and bytes for the rest. */
    class Msg(private val fields: Map<Int, Any>) {
        fun has(field: Int) = field in fields
        fun int_(field: Int): Long? = fields[field] as? Long
        fun msg(field: Int): Msg? = (fields[field] as? ByteArray)?.let { parse(it) }
    }

    fun parse(bytes: ByteArray): Msg {
        val fields = HashMap<Int, Any>()
        val inp = bytes.inputStream()
        while (true) {
            val tag = readVarint(inp) ?: break
            val field = (tag ushr 3).toInt()
            when ((tag and 7).toInt()) {
                VARINT -> fields[field] = readVarint(inp) ?: throw IOException("Cut-off field")
                LENGTH -> fields[field] = readBytes(inp, (readVarint(inp) ?: throw IOException("Cut-off field")).toInt())
                1 -> readBytes(inp, 8)
                5 -> readBytes(inp, 4)
                else -> throw IOException("Unknown wire type")
            }
        }
        return Msg(fields)
    }

    /** One length-prefixed message, or null at the end of the stream. */
    fun readDelimited(input: InputStream): ByteArray? {
        val size = readVarint(input) ?: return null
        return readBytes(input, size.toInt())
    }

    fun writeDelimited(output: OutputStream, bytes: ByteArray) {
        val buf = ByteArrayOutputStream()
        varint(buf, bytes.size.toLong())
        buf.write(bytes)
        output.write(buf.toByteArray())
        output.flush()
    }

    private fun varint(out: OutputStream, value: Long) {
        var v = value
        while (v and 0x7fL.inv() != 0L) {
            out.write(((v and 0x7f) or 0x80).toInt())
            v = v ushr 7
        }
        out.write(v.toInt())
    }

    private fun readVarint(input: InputStream): Long? {
        var result = 0L
        var shift = 0
        while (true) {
            val b = input.read()
            if (b < 0) {
                if (shift == 0) return null
                throw IOException("Cut-off varint")
            }
            result = result or ((b and 0x7f).toLong() shl shift)
            if (b and 0x80 == 0) return result
            shift += 7
            if (shift > 63) throw IOException("Varint too long")
        }
    }

    private fun readBytes(input: InputStream, size: Int): ByteArray {
        if (size < 0 || size > 1_048_576) throw IOException("Bad length")
        val b = ByteArray(size)
        var read = 0
        while (read < size) {
            val n = input.read(b, read, size - read)
            if (n < 0) throw IOException("Cut-off message")
            read += n
        }
        return b
    }
}
