/*
 * Encrypts strings with AES under a key made straight from a password, and carries the ciphertext
 * as Base64 text. encryptMsg and decryptMsg are inverses, so text from one reads back through the
 * other only with the same password.
 */
package com.valsavia.sense.utils

import android.util.Base64
import java.security.InvalidKeyException
import java.security.Key
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.SecretKeySpec

class Encryption {
    companion object {

        private val ALGORITHM = "AES"
        /**
         * PKCS5 padding always grows the input to whole 16-byte blocks, so a 5-byte message
         * becomes one block and a 16-byte message becomes two.
         */
        private val CIPHER_TRANSFORMATION = "AES/ECB/PKCS5Padding"

        @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, BadPaddingException::class,
                IllegalBlockSizeException::class, NoSuchPaddingException::class)
        fun encryptMsg(message: String, password: String): String {
            val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
            // The password's bytes must number 16, 24 or 32 for AES, or init throws
            // InvalidKeyException.
            cipher.init(Cipher.ENCRYPT_MODE, secretKeyFromPassword(password))
            return Base64.encodeToString(
                    cipher.doFinal(message.toByteArray()), Base64.DEFAULT)
        }

        @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, BadPaddingException::class,
                IllegalBlockSizeException::class, NoSuchPaddingException::class)
        fun decryptMsg(encryptedMessage: String, password: String): String {
            val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFromPassword(password))
            // A wrong password or altered text usually fails the padding check in doFinal with
            // BadPaddingException.
            return String(
                    cipher.doFinal(Base64.decode(encryptedMessage, Base64.DEFAULT)))
        }

        // The UTF-8 bytes of the password are used directly as the AES key.
        private fun secretKeyFromPassword(password: String): Key =
                SecretKeySpec(password.toByteArray(), ALGORITHM)
    }
}
