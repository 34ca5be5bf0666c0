/*
 * Both overloads return 64 lowercase hex characters; the String form hashes its UTF-8 bytes.
 */
package com.teldera.app.util

import java.security.MessageDigest

/** SHA-256，小写十六进制；文本按 UTF-8 字节计算。 */
object Hashes {
    fun sha256(text: String): String = sha256(text.toByteArray(Charsets.UTF_8))

    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
