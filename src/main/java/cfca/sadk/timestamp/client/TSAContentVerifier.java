/*
 * Verifies a timestamp signature for BouncyCastle's ContentVerifier contract. The constructor
 * picks a digest from the algorithm identifier and the certificate type. The caller then writes
 * the signed content into getOutputStream, and verify finishes the digest and passes the hash, the
 * looked-up mechanism and the certificate's public key to Session.verifyByHash. For SM3withSM2 the
 * digest is seeded with the SM2 Z value before any content arrives.
 */
package cfca.sadk.timestamp.client;

import cfca.sadk.algorithm.common.GMObjectIdentifiers;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.sadk.org.bouncycastle.crypto.Digest;
import cfca.sadk.org.bouncycastle.crypto.digests.SM3Digest;
import cfca.sadk.org.bouncycastle.operator.ContentVerifier;
import cfca.sadk.org.bouncycastle.operator.OperatorCreationException;
import cfca.sadk.org.bouncycastle.operator.RuntimeOperatorException;

import java.io.OutputStream;
import java.security.PublicKey;

import org.apache.http.util.Args;

final class TSAContentVerifier implements ContentVerifier {

    /**
     * OutputStream feeding the digest
     */
    final DigestOutputStream stream;
    
    final AlgorithmIdentifier verifierAlgorithmIdentifier;

    final Mechanism mechanism;
    
    final Session session;
    
    final PublicKey publicKey;
    
    
    /**
     * Throws OperatorCreationException when the holder is null, when its public key cannot be
     * built, or when the algorithm needs a certificate type the holder does not have.
     */
    TSAContentVerifier(
            AlgorithmIdentifier verifierAlgorithmIdentifier, 
            TSACertHolder holder, 
            Session session) throws OperatorCreationException {
        Args.notNull(verifierAlgorithmIdentifier, "verifierAlgorithmIdentifier");
        Digest digest = null;
        
        // verifierCert check
        if (holder == null) {
            throw new OperatorCreationException("missing verifierCert");
        }
        
        PublicKey publicKey;
        try {
            publicKey = holder.getPublicKey();
        } catch (Exception e) {
            throw new OperatorCreationException("invalid verifierCert: " + e.getMessage(), e);
        }
        
        // Only this SM3withSM2 identifier takes the SM2 path; every other identifier needs an RSA
        // certificate, and TSADigestProviderHelper supplies its digest.
        if (GMObjectIdentifiers.sm3WithSM2Encryption.equals(verifierAlgorithmIdentifier.getAlgorithm())) {
            digest = new SM3Digest();// SM3
            if (!holder.isSM2Cert()) {// cer check & sm2
                throw new OperatorCreationException(
                    "verifierAlgorithmIdentifier require SM2Cert");
            }
            SM2PublicKey sm2PublicKey;
            try {// check SM2Cert
                sm2PublicKey = (SM2PublicKey) holder.getPublicKey();
            } catch (Exception e) {
                throw new OperatorCreationException("invalid SM2Cert", e);
            }
            // digest-Z
            byte[] zValue = sm2PublicKey.getDefaultZ();
            // SM2 signs SM3(Z || message), so Z must enter the digest before any content is
            // written; otherwise the hash would not match.
            digest.update(zValue, 0, zValue.length);
        } else {
            if (!holder.isRSACert()) {// cer check & rsa
                throw new OperatorCreationException(
                      "verifierAlgorithmIdentifier require RSACert");
            }
            digest = TSADigestProviderHelper.lookup(verifierAlgorithmIdentifier);
        }
        // The mechanism is looked up from the same identifier in both branches and is used later
        // by verifyByHash.
        Mechanism mechanism = TSADigestProviderHelper.lookupMechanism(verifierAlgorithmIdentifier);
        DigestOutputStream stream = new DigestOutputStream(digest);
        
        this.verifierAlgorithmIdentifier = verifierAlgorithmIdentifier;
        this.mechanism = mechanism;
        this.stream = stream;
        this.publicKey = publicKey;
        this.session = session;
    }
    
    
    
    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return this.verifierAlgorithmIdentifier;
    }

    @Override
    public OutputStream getOutputStream() {
        if (this.stream == null) {
            throw new IllegalStateException("verifier not initialised");
        }
        return this.stream;
    }

    @Override
    public boolean verify(byte[] expected) {
        // finish digest and verify signature over the hash
        byte[] hashValue = this.stream.getDigest();
        try {
            return this.session.verifyByHash(this.mechanism, this.publicKey, hashValue, expected);
        } catch (Exception e) {
            // Errors raised while verifying come back as an unchecked RuntimeOperatorException,
            // not as a false result.
            throw new RuntimeOperatorException("done verify signature failure: " + e.getMessage(), e);
        }
    }
    

    /**
     * Every write overload passes bytes straight into the digest; nothing is buffered, so the
     * content can be of any length.
     */
    final class DigestOutputStream extends OutputStream {
        
        /**
         * Digest of the content, preloaded with Z for SM2.
         */
        private Digest dig;
        
        
        DigestOutputStream(Digest dig) {
            this.dig = dig;
        }
        
        @Override
        public void write(byte[] bytes, int off, int len) {
            this.dig.update(bytes, off, len);
        }

        
        @Override
        public void write(byte[] bytes) {
            this.dig.update(bytes, 0, bytes.length);
        }

        
        @Override
        public void write(int b) {
            this.dig.update((byte)b);
        }
        
        byte[] getDigest() {
            // The buffer is sized by the digest, for example 32 bytes for SM3.
            byte[] d = new byte[this.dig.getDigestSize()];
            this.dig.doFinal(d, 0);
            return d;
        }
        
    }
}
