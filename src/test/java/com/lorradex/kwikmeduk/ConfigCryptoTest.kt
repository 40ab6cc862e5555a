/*
 * Checks that ConfigCrypto's encrypt and decrypt round-trip, that a 12-byte input is refused with
 * IllegalArgumentException, and that flipping one bit of sealed output fails authentication with
 * AEADBadTagException instead of returning altered plaintext.
 */
package com.lorradex.kwikmeduk

import org.junit.Assert.assertArrayEquals
import org.junit.Test
import javax.crypto.AEADBadTagException

class ConfigCryptoTest {
    private val config = """{"mode":"url","url":"https://example.com"}""".toByteArray()

    @Test
    fun encryptedConfigDecryptsBack() {
        assertArrayEquals(config, ConfigCrypto.decryptConfig(ConfigCrypto.encryptConfig(config).inputStream()))
    }

    @Test(expected = IllegalArgumentException::class)
    fun inputNoLongerThanTheNonceIsRefused() {
        ConfigCrypto.decryptConfig(ByteArray(12).inputStream())
    }

    @Test(expected = AEADBadTagException::class)
    fun alteredInputIsRefused() {
        val sealed = ConfigCrypto.encryptConfig(config)
        // XOR with 1 flips the lowest bit of one byte; any change like this has to fail the tag
        // check.
        sealed[20] = (sealed[20].toInt() xor 1).toByte()
        ConfigCrypto.decryptConfig(sealed.inputStream())
    }
}
