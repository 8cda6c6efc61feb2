/*
 * Lists verification sub-codes 0x6000 to 0x6003. Their text is fixed, with no resource bundle
 * lookup, and description uses TSAErrorCode's format.
 */
package cfca.sadk.timestamp.exception;

/**
 * 时间戳验证错误码
 * 
 */
public enum TSAVerifiedSubCode {

	timestampConfigFileMissing(0x6000, "TimestampConfig file missing"),

	timestampSignedCertValidateInvalid(0x6001, "SignedCert validate invalid"),

	timestampSignedCertSignatureInvalid(0x6002, "SignedCert signature invalid"),

	timestampSignedCertRevokeStatusInvalid(0x6003, "SignedCert revokeStatus invalid");

	TSAVerifiedSubCode(int subcode, String info) {
		this.subcode = subcode;
		this.info = info;
	}

	public final int subcode;

	public final String info;

	final String description() {
		String name = super.toString();
		// For example, timestampSignedCertRevokeStatusInvalid gives
		// "0x6003-timestampSignedCertRevokeStatusInvalid: SignedCert revokeStatus invalid".
		return String.format("0x%s-%-24s: %s", Integer.toHexString(subcode), name, info);
	}
}
