// Stand-in for CFCA SADK's X509CRLFile: an X.509 CRL loaded from a DER or PEM file, asked by serial number.
package cfca.sadk.x509.certificate;

import cfca.sadk.algorithm.common.PKIException;

import java.math.BigInteger;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.TBSCertList;

public class X509CRLFile {

    private final Set<BigInteger> revokedSerials = new HashSet<BigInteger>();

    /**
     * @param path  CRL file, DER or PEM
     * @param cache SADK reads large CRLs as a stream when false; the stand-in always reads the file whole
     */
    public X509CRLFile(String path, boolean cache) throws PKIException {
        CertificateList crl;
        try {
            crl = CertificateList.getInstance(X509Cert.derOf(X509Cert.readFile(path)));
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException("8201", "invalid CRL: " + path, e);
        }
        Enumeration<?> entries = crl.getRevokedCertificateEnumeration();
        while (entries.hasMoreElements()) {
            revokedSerials.add(((TBSCertList.CRLEntry) entries.nextElement()).getUserCertificate().getValue());
        }
    }

    public boolean isRevoke(BigInteger serialNumber) {
        return revokedSerials.contains(serialNumber);
    }
}
