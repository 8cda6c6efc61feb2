/*
 * Converts configured passwords between plain text and an "ENCRYPT@"-prefixed SM4-CBC form. kdf
 * hashes a fixed string literal plus a four-byte counter with SM3. It splits the 32-byte result
 * into an IV mask and a key, so every call gets the same pair. encryptPassword writes Base64 of
 * the random IV followed by the ciphertext. decryptPassword reverses this, and readPassword
 * decrypts only values that carry the prefix.
 */
package cfca.sadk.timestamp.client.utils;

import cfca.sadk.algorithm.common.CBCParam;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.org.bouncycastle.crypto.digests.SM3DigestKit;
import cfca.sadk.system.SecureRandoms;
import cfca.sadk.timestamp.client.env.DefaultSessionLib;
import cfca.sadk.timestamp.exception.TSAException;
import cfca.sadk.util.Base64;

import java.security.Key;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

import org.apache.http.util.Args;

public final class TscPasswordTool {

	private static final int PASSWORD_ENCRYPT_MIN_LEN = 16;

	private static final String PASSWORD_ENCRYPT_PREFIX = "ENCRYPT@";

	public static final String readPassword(String password, String name) throws TSAException {
		String plainPassword = null;

		// Restore an encrypted password
		if (password != null && password.startsWith(PASSWORD_ENCRYPT_PREFIX)) {
			try {
				// The prefix is stripped first, so decryptPassword receives only the Base64 text,
				// and any failure is rethrown as TSAException naming the setting.
				plainPassword = decryptPassword(password.substring(PASSWORD_ENCRYPT_PREFIX.length()));
			} catch (Exception e) {
				throw new TSAException(name + " restored [decryptPassword]  failure", e);
			}
		} else {
			// Null and unprefixed values are returned exactly as given.
			plainPassword = password;
		}

		return plainPassword;
	}

	@SuppressWarnings("deprecation")
	public static final String encryptPassword(String plainPassword) throws Exception {
		Args.notNull(plainPassword, "plainPassword");
		final byte[] iv = SecureRandoms.getInstance().genBytes(PASSWORD_ENCRYPT_MIN_LEN);

		final IvAndKey ivAndKey = kdf();

		final byte[] password = TscStrings.getUTF8Bytes(plainPassword);

		// The CBC IV is the random bytes XORed with the derived mask, while the unmasked random
		// bytes are what get stored in front of the ciphertext.
		final byte[] enBytes = DefaultSessionLib.SESSION.encrypt(new Mechanism(Mechanism.SM4_CBC, ivAndKey.iv(iv)), ivAndKey.key(), password);

		final byte[] outBytes = new byte[iv.length + enBytes.length];

		System.arraycopy(iv, 0, outBytes, 0, iv.length);

		System.arraycopy(enBytes, 0, outBytes, iv.length, enBytes.length);

		return TscStrings.toBase64String(outBytes.clone());
	}

	@SuppressWarnings("deprecation")
	public static final String decryptPassword(String base64EncryptPassword) throws Exception {
		Args.notNull(base64EncryptPassword, "base64EncryptPassword");

		// The check counts Base64 characters, not decoded bytes.
		if (base64EncryptPassword.length() < PASSWORD_ENCRYPT_MIN_LEN) {
			throw new Exception("the length of encrepted password must be more than 16!");
		}

		final byte[] data = Base64.decode(base64EncryptPassword);

		// The first 16 decoded bytes are the stored random IV; the mask is applied again through
		// ivAndKey.iv.
		final byte[] iv = Arrays.copyOfRange(data, 0, PASSWORD_ENCRYPT_MIN_LEN);

		final IvAndKey ivAndKey = kdf();

		final byte[] encryptBytes = Arrays.copyOfRange(data, PASSWORD_ENCRYPT_MIN_LEN, data.length);

		final byte[] password = DefaultSessionLib.SESSION.decrypt(new Mechanism(Mechanism.SM4_CBC, ivAndKey.iv(iv)), ivAndKey.key(), encryptBytes);

		return TscStrings.toUTF8String(password.clone());
	}

	static final IvAndKey kdf() throws Exception {
		final byte[] message = "KDF_SEED_PLACEHOLDER".getBytes("utf8");
		final byte[] counter = new byte[] { 0x00, 0x00, 0x00, 0x01 };
		final SM3DigestKit sm3 = new SM3DigestKit();
		sm3.update(message, 0, message.length);
		sm3.update(counter, 0, counter.length);
		final byte[] hash = new byte[32];
		sm3.doFinal(hash, 0);
		return new IvAndKey(hash);
	}

	static final class IvAndKey {

		final byte[] iv = new byte[PASSWORD_ENCRYPT_MIN_LEN];
		final byte[] keyBytes = new byte[PASSWORD_ENCRYPT_MIN_LEN];

		IvAndKey(byte[] hash) {
			// Hash bytes 0 to 15 become the IV mask and bytes 16 to 31 the SM4 key.
			System.arraycopy(hash, 0, iv, 0, iv.length);
			System.arraycopy(hash, PASSWORD_ENCRYPT_MIN_LEN, keyBytes, 0, keyBytes.length);
		}

		private final CBCParam iv(byte[] iv) {
			final byte[] xored = iv.clone();
			// The loop runs over the given array's length, so callers must pass at most 16 bytes,
			// which both encrypt and decrypt do.
			for (int i = 0; i < iv.length; i++) {
				xored[i] ^= this.iv[i]; // xor
			}
			return new CBCParam(xored);
		}

		private final Key key() {
			return new SecretKeySpec(keyBytes, "SM4");
		}

	}

}
