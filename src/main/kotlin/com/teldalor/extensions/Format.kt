package com.teldalor.extensions

import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private val sizeUnits = listOf("B", "KB", "MB", "GB", "TB", "PB")

/**
 * A byte count in binary units with up to two decimals: 1536 -> "1.5 KB".
 */
fun Long.formatFileSize(): String {
    if (this < 1024) return "$this B"
    var value = toDouble()
    var unit = 0
    while (value >= 1024 && unit < sizeUnits.lastIndex) {
        value /= 1024
        unit++
    }
    return String.format(Locale.ROOT, "%.2f", value).trimEnd('0').trimEnd('.') + " " + sizeUnits[unit]
}

fun Long.formatBytes(): String = formatFileSize()

/**
 * Bytes per second: "1.5 MB/s".
 */
fun Long.formatSpeed(): String = formatFileSize() + "/s"

/**
 * A timestamp in milliseconds as "yyyy-MM-dd HH:mm" in [timeZone].
 */
fun Long.timestampToYMDHM(timeZone: ZoneId = ZoneId.systemDefault()): String =
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").format(Instant.ofEpochMilli(this).atZone(timeZone))

/**
 * A timestamp in milliseconds as "yyyy-MM-dd HH:mm:ss" in the local time zone.
 */
fun Long.timestampToSyncDate(): String =
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(Instant.ofEpochMilli(this).atZone(ZoneId.systemDefault()))

private const val LETTERS_AND_DIGITS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
private const val SPECIAL_CHARS = "!@#$%^&*-_=+"

/**
 * A random string of this many characters, from letters and digits and, unless told not to, a few
 * special characters.
 */
fun Int.randomString(includeSpecialChars: Boolean = true): String {
    val alphabet = if (includeSpecialChars) LETTERS_AND_DIGITS + SPECIAL_CHARS else LETTERS_AND_DIGITS
    val random = SecureRandom()
    return (1..this).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")
}
