/*
 * Holds a hash algorithm and the hash value of the source. The array is copied on the way in and
 * on the way out, so callers cannot change the stored value.
 */
package cfca.sadk.timestamp.client.bean;

import cfca.sadk.timestamp.client.utils.TscStrings;

/**
 * 消息印记：哈希算法与原文的哈希值<br/>
 */
public final class MessageImprint {

    /** 哈希算法 */
    private final HashAlgorithm hashAlgorithm;

    /** 原文的哈希值 */
    private final byte[] hashedMessage;

    public MessageImprint(HashAlgorithm hashAlgorithm, byte[] hashedMessage) {
        this.hashAlgorithm = hashAlgorithm;
        // A null hash stays null, so the client's imprint check can report it as missing.
        this.hashedMessage = hashedMessage == null ? null : hashedMessage.clone();
    }

    public HashAlgorithm getHashAlgorithm() {
        return hashAlgorithm;
    }

    public byte[] getHashedMessage() {
        return hashedMessage == null ? null : hashedMessage.clone();
    }

    @Override
    public String toString() {
        return "MessageImprint [hashAlgorithm=" + hashAlgorithm + ", hashedMessage=0x" + TscStrings.toHexString(hashedMessage) + "]";
    }
}
