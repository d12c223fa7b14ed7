/*
 * Decrypts a Base64 payload with AES/CBC/PKCS5Padding under a key read from string resources.
 */
package crypto

import android.content.Context
import android.util.Base64
import com.gitivpn.secureg.R
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object CryptoUtils {
    // text is Base64 of a 16-byte IV followed by the AES/CBC ciphertext
    fun decrypt(context: Context, text: String): String {
        val bytes = Base64.decode(text, Base64.DEFAULT)
        // The key string's UTF-8 bytes must number 16, 24 or 32, or init throws.
        val key = SecretKeySpec(context.getString(R.string.crypto_key).toByteArray(), "AES")
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(bytes, 0, 16))
        // Under 16 decoded bytes throws at the IV spec; bad padding throws in doFinal.
        return String(cipher.doFinal(bytes, 16, bytes.size - 16))
    }
}
