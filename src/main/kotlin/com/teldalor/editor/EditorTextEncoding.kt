package com.teldalor.editor

import java.nio.charset.Charset

/**
 * Encodings the editor reads and writes. [bom] is the byte order mark that starts a file in this
 * encoding (empty when it has none); [unitSize] is the byte width a character boundary is aligned to.
 */
enum class EditorTextEncoding(
    val charsetName: String,
    val label: String,
    val bom: ByteArray = ByteArray(0),
    val unitSize: Int = 1,
) {
    UTF_8("UTF-8", "UTF-8"),
    UTF_8_BOM("UTF-8", "UTF-8 BOM", byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())),
    UTF_16LE("UTF-16LE", "UTF-16 LE", byteArrayOf(0xFF.toByte(), 0xFE.toByte()), 2),
    UTF_16BE("UTF-16BE", "UTF-16 BE", byteArrayOf(0xFE.toByte(), 0xFF.toByte()), 2),
    GBK("GBK", "GBK"),
    ISO_8859_1("ISO-8859-1", "ISO-8859-1"),
    WINDOWS_1252("windows-1252", "Windows-1252"),
    ;

    val charset: Charset get() = Charset.forName(charsetName)
}

/**
 * Line separators; pages hold text with plain `\n` and are written back with [value].
 */
enum class EditorNewlineStyle(val value: String, val label: String) {
    LF("\n", "LF"),
    CRLF("\r\n", "CRLF"),
    CR("\r", "CR"),
}
