/*
 * Adapts a digest chosen by TSADigestProviderHelper to the DigestCalculator interface used in
 * timestamp verification. Bytes written to the output stream feed the digest, and getDigest
 * returns its result. getAlgorithmIdentifier reports the identifier passed in, even when it names
 * a signature algorithm whose digest was used.
 */
package cfca.sadk.timestamp.client;

import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.sadk.org.bouncycastle.crypto.io.DigestOutputStream;
import cfca.sadk.org.bouncycastle.operator.DigestCalculator;
import cfca.sadk.org.bouncycastle.operator.OperatorCreationException;

import java.io.OutputStream;

/**
 * 时间戳验证所用的摘要计算（消息摘要属性、签名证书的 ESSCertID）<br/>
 */
final class TSADigestCalculator implements DigestCalculator {

    private final AlgorithmIdentifier digestAlgorithmIdentifier;

    private final DigestOutputStream stream;

    TSADigestCalculator(AlgorithmIdentifier digestAlgorithmIdentifier) throws OperatorCreationException {
        this.digestAlgorithmIdentifier = digestAlgorithmIdentifier;
        // Throws OperatorCreationException for an algorithm the helper cannot resolve, so an
        // unsupported algorithm fails at construction rather than when the digest is read.
        this.stream = new DigestOutputStream(TSADigestProviderHelper.lookup(digestAlgorithmIdentifier));
    }

    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return digestAlgorithmIdentifier;
    }

    @Override
    public OutputStream getOutputStream() {
        return stream;
    }

    @Override
    public byte[] getDigest() {
        return stream.getDigest();
    }
}
