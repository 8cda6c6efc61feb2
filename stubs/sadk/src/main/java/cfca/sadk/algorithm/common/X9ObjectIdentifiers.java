// Stand-in for CFCA SADK's X9ObjectIdentifiers: the SM3withSM2 signature identifier under the names the library uses.
package cfca.sadk.algorithm.common;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface X9ObjectIdentifiers {

    ASN1ObjectIdentifier sm3WithSM2Encryption = GMObjectIdentifiers.sm3WithSM2Encryption;

    ASN1ObjectIdentifier sm3WithSM2Encryption_OLD = GMObjectIdentifiers.sm3WithSM2Encryption_old;
}
