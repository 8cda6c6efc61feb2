/*
 * Assembles a BouncyCastle SignerInformationVerifier for timestamp signatures out of four
 * anonymous collaborators, all of which share one captured TSACertHolder and Session. The name
 * generator and the algorithm finder give SM2 special handling and hand every other case to the
 * shared default instances. Content verification is done by a new TSAContentVerifier for each
 * AlgorithmIdentifier the CMS layer asks for. Digesting likewise uses a new TSADigestCalculator
 * per request. The class keeps no per-call state beyond these captures.
 */
package cfca.sadk.timestamp.client;

import cfca.sadk.algorithm.common.GMObjectIdentifiers;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.sadk.org.bouncycastle.asn1.DERNull;
import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.sadk.org.bouncycastle.cert.X509CertificateHolder;
import cfca.sadk.org.bouncycastle.cms.CMSSignatureAlgorithmNameGenerator;
import cfca.sadk.org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;
import cfca.sadk.org.bouncycastle.cms.SignerInformationVerifier;
import cfca.sadk.org.bouncycastle.operator.ContentVerifier;
import cfca.sadk.org.bouncycastle.operator.ContentVerifierProvider;
import cfca.sadk.org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import cfca.sadk.org.bouncycastle.operator.DigestCalculator;
import cfca.sadk.org.bouncycastle.operator.DigestCalculatorProvider;
import cfca.sadk.org.bouncycastle.operator.OperatorCreationException;
import cfca.sadk.org.bouncycastle.operator.SignatureAlgorithmIdentifierFinder;

import java.util.HashSet;
import java.util.Set;

final class TSASignerInformationVerifier {

    /**
     * This stateless fallback is shared by every verifier built here and handles each algorithm
     * pair that is not SM2.
     */
    static final CMSSignatureAlgorithmNameGenerator SIGNATURE_ALGORITHM_NAME_GENERATOR = new DefaultCMSSignatureAlgorithmNameGenerator();

    /**
     * This is the shared fallback finder for any signature name not matched in SM2_SIGN_ALG.
     */
    static final SignatureAlgorithmIdentifierFinder SIGNATURE_ALGORITHM_IDENTIFIER_FINDER = new DefaultSignatureAlgorithmIdentifierFinder();

    /**
     * Holds the three SM2 signature OIDs added in the static block below. Both generated names and
     * OIDs are looked up in it.
     */
    private static final Set<Object> SM2_SIGN_ALG = new HashSet<>();

    static {
        SM2_SIGN_ALG.add(GMObjectIdentifiers.sm2Sign);
        SM2_SIGN_ALG.add(GMObjectIdentifiers.sm3WithSM2Encryption);
        SM2_SIGN_ALG.add(GMObjectIdentifiers.sm3WithSM2Encryption_old);
    }

    static final SignerInformationVerifier buildSignerInformationVerifier(TSACertHolder holder, Session session) {
        ASN1ObjectIdentifier oidSM3WithSM2 = GMObjectIdentifiers.sm3WithSM2Encryption;
        String nameSM3WithSM2 = "SM3WithSM2";
        CMSSignatureAlgorithmNameGenerator sigNameGenerator = new CMSSignatureAlgorithmNameGenerator() {
            public String getSignatureName(AlgorithmIdentifier digestAlg, AlgorithmIdentifier encryptionAlg) {
                String signName;

                // Only the encryption algorithm decides the name. Any of the three SM2 OIDs yields
                // "SM3WithSM2" whatever digestAlg is, so sm2Sign and sm3WithSM2Encryption_old map
                // to the same name.
                if (SM2_SIGN_ALG.contains(encryptionAlg.getAlgorithm())) {
                    signName = nameSM3WithSM2;
                }
                else {
                    signName = SIGNATURE_ALGORITHM_NAME_GENERATOR.getSignatureName(digestAlg, encryptionAlg);
                }
                return signName;
            }
        };
        SignatureAlgorithmIdentifierFinder sigAlgorithmFinder = new SignatureAlgorithmIdentifierFinder() {
            public AlgorithmIdentifier find(String sigAlgName) {
                AlgorithmIdentifier aid;
                if (SM2_SIGN_ALG.contains(sigAlgName)) {
                    // The result always carries the current sm3WithSM2Encryption OID with an
                    // explicit NULL parameter, never the old or bare sm2Sign OID.
                    aid = new AlgorithmIdentifier(oidSM3WithSM2, DERNull.INSTANCE);
                }
                else {
                    aid = SIGNATURE_ALGORITHM_IDENTIFIER_FINDER.find(sigAlgName);
                }
                return aid;
            }
        };
        ContentVerifierProvider verifierProvider = new ContentVerifierProvider() {

            public boolean hasAssociatedCertificate() {
                // A certificate is reported only when a holder was supplied;
                // getAssociatedCertificate returns that same holder, which may be null.
                return holder != null;
            }

            public X509CertificateHolder getAssociatedCertificate() {
                return holder;
            }

            public ContentVerifier get(AlgorithmIdentifier verifierAlgorithmIdentifier)
                    throws OperatorCreationException {
                // Creates a new verifier for each requested algorithm, reusing the captured holder
                // and session, so nothing is cached between signatures.
                return new TSAContentVerifier(verifierAlgorithmIdentifier, holder, session);
            }
        };
        DigestCalculatorProvider digestProvider = new DigestCalculatorProvider() {
            public DigestCalculator get(AlgorithmIdentifier digestAlgorithmIdentifier)
                    throws OperatorCreationException {
                return new TSADigestCalculator(digestAlgorithmIdentifier);
            }
        };
        // The arguments follow the BouncyCastle constructor order: name generator, algorithm
        // finder, verifier provider, digest provider.
        return new SignerInformationVerifier(sigNameGenerator, sigAlgorithmFinder, verifierProvider, digestProvider);
    }

}
