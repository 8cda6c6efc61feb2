/*
 * Builds the MessageImprint sent in a time-stamp request, with one enum constant per
 * HashAlgorithm. Callers pick a constant, then either pass raw bytes or a stream, which
 * buildMessageImprint hashes with the matching digest, or pass an already computed hash, which is
 * wrapped as it is. Each call creates a fresh Digest, so no digest state is shared between calls
 * or constants.
 */
package cfca.sadk.timestamp.client.api;

import cfca.sadk.org.bouncycastle.crypto.Digest;
import cfca.sadk.org.bouncycastle.crypto.digests.MD5Digest;
import cfca.sadk.org.bouncycastle.crypto.digests.SHA1Digest;
import cfca.sadk.org.bouncycastle.crypto.digests.SHA256Digest;
import cfca.sadk.org.bouncycastle.crypto.digests.SHA512Digest;
import cfca.sadk.org.bouncycastle.crypto.digests.SM3Digest;
import cfca.sadk.timestamp.client.bean.HashAlgorithm;
import cfca.sadk.timestamp.client.bean.MessageImprint;
import cfca.sadk.timestamp.exception.TSAErrorCode;
import cfca.sadk.timestamp.exception.TSAException;

import java.io.InputStream;

public enum CreateMessageImprint {

    /** 消息印记对象建造者（SM3） */
    WITH_SM3_AND(HashAlgorithm.SM3),

    /** 消息印记对象建造者（SHA1） */
    WITH_SHA1_AND(HashAlgorithm.SHA1),

    /** 消息印记对象建造者（SHA256） */
    WITH_SHA256_AND(HashAlgorithm.SHA256),

    /** 消息印记对象建造者（SHA512） */
    WITH_SHA512_AND(HashAlgorithm.SHA512),

    /** 消息印记对象建造者（MD5） */
    WITH_MD5TEST_AND(HashAlgorithm.MD5TEST),

    ;

    /** 流读取的缓存大小 */
    private static final int BUFFER_SIZE = 16384;

    /** 哈希算法 */
    private final HashAlgorithm hashAlgorithm;

    private CreateMessageImprint(HashAlgorithm hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    /**
     * 构建消息印记对象<br/>
     * <br/>
     * 根据原文数据构建，内部进行哈希
     *
     * @param sourceMessage 原文数据
     * @return 消息印记对象
     * @throws TSAException 构造异常
     */
    public MessageImprint sourceMessage(byte[] sourceMessage) throws TSAException {
        // The null stream sends buildMessageImprint down the byte-array branch; a null array here
        // ends in the missing-source-data exception.
        return buildMessageImprint(sourceMessage, null);
    }

    /**
     * 构建消息印记对象<br/>
     * <br/>
     * 根据原文数据构建，内部进行哈希
     *
     * @param sourceStream 原文数据
     * @return 消息印记对象
     * @throws TSAException 构造异常
     */
    public MessageImprint sourceStream(InputStream sourceStream) throws TSAException {
        // The null array forces the stream branch; the stream is read to its end but is not closed
        // here.
        return buildMessageImprint(null, sourceStream);
    }

    /**
     * 构建消息印记对象<br/>
     * <br/>
     * 根据原文哈希构建
     *
     * @param hashedMessage 原文的哈希数据
     * @return 消息印记对象
     */
    public MessageImprint hashedMessage(byte[] hashedMessage) throws TSAException {
        // The bytes are wrapped without hashing, so the caller must supply a hash made with this
        // constant's algorithm.
        return new MessageImprint(hashAlgorithm, hashedMessage);
    }

    /**
     * 构建消息印记对象<br/>
     *
     * @param sourceMessage 原文数据
     * @param sourceStream  原文流数据
     * @return 消息印记对象
     */
    private final MessageImprint buildMessageImprint(byte[] sourceMessage, InputStream sourceStream) throws TSAException {
        Digest digest;
        // The default branch is reached only for a HashAlgorithm value not listed in these cases.
        switch (hashAlgorithm) {
            case SM3:
                digest = new SM3Digest();
                break;
            case SHA1:
                digest = new SHA1Digest();
                break;
            case SHA256:
                digest = new SHA256Digest();
                break;
            case SHA512:
                digest = new SHA512Digest();
                break;
            case MD5TEST:
                digest = new MD5Digest();
                break;
            default:
                throw new TSAException(TSAErrorCode.timestampClientMessageImprintInvalidHashAlgorithm,
                        "hashAlgorithm invalid: " + hashAlgorithm);
        }

        // When both inputs are given, the byte array wins; an empty array still yields the digest
        // of empty input.
        if (sourceMessage != null) {
            digest.update(sourceMessage, 0, sourceMessage.length);
        } else if (sourceStream != null) {
            try {
                int readLength = 0;
                byte[] buffer = new byte[BUFFER_SIZE];
                // The loop ends when read returns -1 at end of stream; for example, a 40000-byte
                // stream is fed as 16384, 16384, then 7232 bytes.
                while ((readLength = sourceStream.read(buffer)) > 0) {
                    digest.update(buffer, 0, readLength);
                }
            } catch (Exception e) {
                // Any read or update error is wrapped with its cause as a build failure.
                throw new TSAException(TSAErrorCode.timestampClientMessageImprintBuildFailure,
                        "update failure: " + hashAlgorithm, e);
            }
        } else {
            throw new TSAException(TSAErrorCode.timestampClientMessageImprintMissingSourceData,
                    "hashAlgorithm invalid: " + hashAlgorithm);
        }

        // The output is sized by the digest: 32 bytes for SM3 and SHA256, 20 for SHA1, 64 for
        // SHA512, and 16 for MD5.
        byte[] hashedMessage = new byte[digest.getDigestSize()];
        try {
            digest.doFinal(hashedMessage, 0);
        } catch (Exception e) {
            throw new TSAException(TSAErrorCode.timestampClientMessageImprintBuildFailure,
                    "doFinal failure: " + hashAlgorithm, e);
        }

        return new MessageImprint(hashAlgorithm, hashedMessage);
    }

}
