// Stand-in for CFCA SADK's PKCSObjectIdentifiers: the RSA key identifier the library compares.
package cfca.sadk.algorithm.common;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface PKCSObjectIdentifiers {

    ASN1ObjectIdentifier rsaEncryption = org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.rsaEncryption;
}
