/*
 * Encrypts and decrypts a config blob with AES-GCM, using a 32-byte key rebuilt on every call by
 * XOR-ing three key shares. encryptConfig emits a fresh random 12-byte nonce followed by the
 * ciphertext and its 16-byte tag, and decryptConfig expects exactly that layout, splitting the
 * first 12 bytes off as the nonce before authenticating the rest.
 */
package com.lorradex.kwikmeduk

import java.io.InputStream
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object ConfigCrypto {
    private const val AES_MODE = "AES/GCM/NoPadding"
    private const val GCM_TAG_BITS = 128 // 16 bytes authentication tag
    /**
     * Both methods use this length to write and to split off the nonce prefix, so changing it
     * breaks decryption of blobs made with the old value.
     */
    private const val NONCE_LENGTH = 12
    private const val KEY_LENGTH = 32

    // Key shares; the AES key is their XOR
    private val K1 = ByteArray(KEY_LENGTH)

    private val K2 = ByteArray(KEY_LENGTH)

    private val K3 = ByteArray(KEY_LENGTH)

    /**
     * Combines the shares byte by byte into a new array on each call, e.g. share bytes 0x0F, 0xF0
     * and 0x01 at one index give key byte 0xFE.
     */
    private fun deriveKey(): ByteArray {
        val key = ByteArray(KEY_LENGTH)
        for (i in key.indices) {
            key[i] = (K1[i].toInt() xor K2[i].toInt() xor K3[i].toInt()).toByte()
        }
        return key
    }

    fun decryptConfig(input: InputStream): ByteArray {
        val data = input.use { it.readBytes() }
        // Rejects input that cannot hold a nonce plus at least one byte; a body shorter than the
        // 16-byte tag passes this check and then fails inside doFinal.
        if (data.size < NONCE_LENGTH + 1) {
            throw IllegalArgumentException("Encrypted config is too short")
        }

        val nonce = data.copyOfRange(0, NONCE_LENGTH)
        val cipherText = data.copyOfRange(NONCE_LENGTH, data.size)

        val cipher = Cipher.getInstance(AES_MODE)
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(deriveKey(), "AES"),
            GCMParameterSpec(GCM_TAG_BITS, nonce)
        )

        // doFinal verifies the tag over the whole body and throws AEADBadTagException when the
        // data, nonce or key does not match, so no partial plaintext is returned.
        return cipher.doFinal(cipherText)
    }

    fun encryptConfig(plainText: ByteArray): ByteArray {
        val nonce = ByteArray(NONCE_LENGTH)
        // A new random nonce per call keeps GCM from reusing a nonce under the same key.
        SecureRandom().nextBytes(nonce)

        val cipher = Cipher.getInstance(AES_MODE)
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(deriveKey(), "AES"),
            GCMParameterSpec(GCM_TAG_BITS, nonce)
        )

        val cipherText = cipher.doFinal(plainText)
        // Layout is nonce + ciphertext + tag, e.g. a 100-byte plaintext yields 12 + 100 + 16 = 128
        // bytes, which decryptConfig splits back apart.
        return nonce + cipherText
    }
}
