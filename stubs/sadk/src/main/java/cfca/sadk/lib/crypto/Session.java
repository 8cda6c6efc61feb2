// Stand-in for CFCA SADK's Session: the crypto operations the library calls.
package cfca.sadk.lib.crypto;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;

import java.security.Key;
import java.security.PublicKey;

public interface Session {

    /** checks a signature over a ready hash (SM2: the hash already includes Z) */
    boolean verifyByHash(Mechanism mechanism, PublicKey publicKey, byte[] hash, byte[] signature) throws PKIException;

    byte[] encrypt(Mechanism mechanism, Key key, byte[] data) throws PKIException;

    byte[] decrypt(Mechanism mechanism, Key key, byte[] data) throws PKIException;
}
