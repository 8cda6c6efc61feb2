package cfca.sadk.timestamp.client.bean;

/**
 * 消息印记的哈希算法<br/>
 */
public enum HashAlgorithm {

    /** SM3 */
    SM3("1.2.156.10197.1.401", 32),

    /** SHA1 */
    SHA1("1.3.14.3.2.26", 20),

    /** SHA256 */
    SHA256("2.16.840.1.101.3.4.2.1", 32),

    /** SHA512 */
    SHA512("2.16.840.1.101.3.4.2.3", 64),

    /** MD5，仅用于测试（testRunner） */
    MD5TEST("1.2.840.113549.2.5", 16);

    /** 算法 OID */
    public final String algorithmOid;

    /** 哈希值长度（字节） */
    public final int hashLength;

    private HashAlgorithm(String algorithmOid, int hashLength) {
        this.algorithmOid = algorithmOid;
        this.hashLength = hashLength;
    }

    /**
     * 根据算法 OID 查找哈希算法
     *
     * @param algorithmOid 算法 OID
     * @return 哈希算法，未知时返回 null
     */
    public static HashAlgorithm findHashAlgorithm(String algorithmOid) {
        for (HashAlgorithm hashAlgorithm : values()) {
            if (hashAlgorithm.algorithmOid.equals(algorithmOid)) {
                return hashAlgorithm;
            }
        }
        return null;
    }
}
