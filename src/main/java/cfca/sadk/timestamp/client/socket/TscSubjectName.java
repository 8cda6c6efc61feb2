/*
 * Holds a DNS or IP subject alternative name taken from an X.509 certificate, as a value plus its
 * GeneralName type. The static getSubjectAltNames reads the certificate's alternative names and
 * keeps only type 2 and type 7 entries whose value is a String. It returns an empty list when the
 * certificate has no such extension or cannot be parsed.
 */
package cfca.sadk.timestamp.client.socket;

import cfca.sadk.timestamp.client.logging.TscLogging;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.http.util.Args;

final class TscSubjectName {

	private static final int TYPE_DNS = 2; // This represents a "dNSName" 
	private static final int TYPE_IP = 7; // This represents an "iPAddress"

	private final String value;

	private final int type;

	TscSubjectName(final String value, final int type) {
		super();
		this.value = Args.notNull(value, "Value");
		// Args.positive throws IllegalArgumentException for zero or negative types, so only real
		// tag numbers are stored.
		this.type = Args.positive(type, "Type");
	}

	public int getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return value;
	}

	static List<TscSubjectName> getSubjectAltNames(final X509Certificate cert) {
		
		List<TscSubjectName> subjectNameList = null;

		try {
			final Collection<List<?>> alternativeNames = cert.getSubjectAlternativeNames();
			
			if (alternativeNames == null) {
				subjectNameList = Collections.emptyList();
			} else {
				subjectNameList = new ArrayList<TscSubjectName>();
				
				for (final List<?> alternativeName : alternativeNames) {
					// Entries with fewer than two elements get a null type and are skipped.
					Integer type = alternativeName.size() >= 2 ? (Integer) alternativeName.get(0) : null;

					// Valid dNSName or iPAddress 
					if (type != null && ( type.intValue() == TYPE_DNS || type.intValue() == TYPE_IP  )) {
						final Object nameValue = alternativeName.get(1);
						
						// Names the JDK hands back only as encoded byte[] are logged and dropped;
						// other value types are dropped silently.
						if (nameValue instanceof String) {
							subjectNameList.add(new TscSubjectName((String) nameValue, type.intValue()));
						} else if (nameValue instanceof byte[]) {
							// ASN.1 DER encoded form
							TscLogging.ERROR_LOGGER.warn("SubjectAlternativeNames fetch failure: value not string-type, ASN.1 DER encoded form");
						}
					}
				}
			}
		} catch (final CertificateParsingException ignore) {
			TscLogging.ERROR_LOGGER.warn("SubjectAlternativeNames fetch failure", ignore);
			// The parse failure is only logged, so a caller cannot tell it apart from a
			// certificate without alternative names; this list and the one at 324 are immutable.
			subjectNameList = Collections.emptyList();
		}

		return subjectNameList;
	}

}
