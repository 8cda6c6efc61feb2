// Stand-in for CFCA SADK's GMObjectIdentifiers: the GM (SM2/SM3) object identifiers the library compares.
// The stand-in knows no legacy arcs: the *_old names carry the current identifiers.
package cfca.sadk.algorithm.common;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface GMObjectIdentifiers {

    ASN1ObjectIdentifier ecPubKey = new ASN1ObjectIdentifier("1.2.840.10045.2.1");

    ASN1ObjectIdentifier sm2PubKey = new ASN1ObjectIdentifier("1.2.156.10197.1.301");

    ASN1ObjectIdentifier sm2_old = sm2PubKey;

    ASN1ObjectIdentifier sm2Sign = new ASN1ObjectIdentifier("1.2.156.10197.1.301.1");

    ASN1ObjectIdentifier sm3WithSM2Encryption = new ASN1ObjectIdentifier("1.2.156.10197.1.501");

    ASN1ObjectIdentifier sm3WithSM2Encryption_old = sm3WithSM2Encryption;
}
