// Stand-in for SADK's SM3DigestKit (not part of BouncyCastle): the SM3 digest under SADK's name.
package cfca.sadk.org.bouncycastle.crypto.digests;

import org.bouncycastle.crypto.digests.SM3Digest;

public class SM3DigestKit extends SM3Digest {
}
