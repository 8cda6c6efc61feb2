/*
 * Catalogues timestamp errors as enum constants. Each constant pairs a 32-bit code with a fallback
 * English message. When building each constant, the constructor replaces that message with text
 * from the timestampError resource bundle if the bundle has an entry for the code. The codes fall
 * into blocks by their upper bits: 0x60000xxx covers configuration and transport, 0x60001xxx
 * client request/response checks, 0x60002xxx response status parsing, 0x60003xxx token info
 * fields, and 0x60004xxx/0x60005xxx token construction and verification. The round base codes
 * 0x40000000, 0x50000000 and 0x70000000 leave their low bits free for a subcode. Every description
 * overload ends in description(int, String), which formats the code, the constant name and the
 * message on one line.
 */
package cfca.sadk.timestamp.exception;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * TSA 错误码
 * 
 */
public enum TSAErrorCode {

	timestampConfigLoadFailure(0x60000001, "TimestampConfig load failure"),
	
	serverUrlInvalidMalformedURL(0x60000010, "serverUrl invalid malformedURL"),
	
	sslProtocolInvalid(0x60000011, "ssl protocol invalid"),
	
	serverUrlHTTPSRequireSSLContext(0x60000012, "serverUrl https require SSLContext"),
	
	serverUrlHTTPAddBasicAuthFailure(0x60000013, "serverUrl add basic authorization failure"),
	
	serverUrlSendReceivedHTTPFailure(0x60000021, "serverUrl http message send/received failure"),
	
	serverUrlRecvInvalidPacket(0x60000026, "serverUrl http message receive invalid tsa"),
	
	httpsSSLTrustManagerFilePathMissing(0x60000050, "https trustManager init failure with jksTrustFilePath missing"),
	
	httpsSSLTrustManagerFilePasswordMissing(0x60000052, "https trustManager init failure with jksTrustStoreFilePassword missing"),
	
	businessTrustCertFileInvalid(0x6000007b, "businessTrust invalid trustCertFile"),
	
	timestampClientMissingPolicyMode(0x60001000, "TimestampHelper missing parameter@PolicyMode"),
	
	timestampClientMissingConfig(0x60001001, "TimestampClient missing parameter@timestampConfig"),
	
	timestampClientMissingHashAlgorithm(0x60001002, "TimestampClient missing parameter@hashAlgorithm"),
	
	timestampClientMissingSourceMessage(0x60001003, "TimestampClient missing parameter@sourceMessage"),
	
	timestampClientMissingSourceStream(0x60001004, "TimestampClient missing parameter@sourceStream"),
	
	timestampClientMissingMessageImprint(0x60001005, "TimestampClient missing parameter@messageImprint"),
	
	timestampClientMessageImprintMissingAlgorithm(0x60001006, "TimestampClient messageImprint missing hashAlgorithm"),
	
	timestampClientMessageImprintMissingHashedMessage(0x60001007, "TimestampClient messageImprint missing hashedMessage"),
	
	timestampClientMessageImprintInvalid(0x60001008, "TimestampClient invalid parameter@messageImprint"),
	
	timestampClientMessageImprintInvalidHashAlgorithm(0x60001009, "TimestampClient messageImprint invalid hashAlgorithm"),
	
	timestampClientMessageImprintMissingSourceData(0x6000100A, "TimestampClient messageImprint missing sourceData"),
	
	timestampClientMessageImprintBuildFailure(0x6000100B, "TimestampClient messageImprint build failure"),

	timestampClientRequestMessageBuildFailure(0x6000100C, "TimestampClient requestMessage build failure"),
	
	timestampClientBuildRequestorFailure(0x6000100D, "TimestampClient requestor build failure"),
	
	timestampClientResponseNonceMissing(0x60001010, "TimestampClient response without nonce"),
	
	timestampClientResponseNonceInvalid(0x60001011, "TimestampClient response with invalid nonce"),
	
	timestampClientResponsePolicyIdInvalid(0x60001013, "TimestampClient response with invalid policyId)"),
	
	timestampClientResponseMessageImprintMissing(0x60001014, "TimestampClient response without messageImprint"),
	
	timestampClientResponseMessageImprintInvalid(0x60001015, "TimestampClient response with invalid messageImprint)"),
	
	timestampClientResponseSignedDataOrSignedCertInvalid(0x60001016, "TimestampClient response with invalid signedData or invalid signedCert"),
	
	timestampClientRequesterNotSetting(0x60001017, "TimestampClient requester not setting"),
	
	/**
	 * 0x6000FFFF sits at the top of the 0x60001xxx block, above every specific client code.
	 */
	timestampClientResponseFailure(0x6000FFFF, "TimestampClient response failure"),

	
	timestampTSASignedDataInvalid(0x60002000, "timestamp TSASignedData encode invalid"),
	
	timestampTSASignedDataMissingStatusInfo(0x60002001, "timestamp TSASignedData missing statusInfo"),
	
	timestampTSASignedDataMissingStatusCode(0x60002002, "timestamp TSASignedData missing statusCode"),
	
	timestampTSASignedDataUnknownStatusCode(0x60002003, "timestamp TSASignedData unknown statusCode"),
	
	timestampTSASignedDataMissingTimeStampToken(0x60002004, "timestamp TSASignedData missing timeStampToken"),
	
	timestampTSASignedDataContainTimeStampToken(0x60002005, "timestamp TSASignedData contain timeStampToken"),
	
	timestampTSASignedDataMissingFailInfo(0x60002006, "timestamp TSASignedData missing failInfo"),
	
	timestampTSASignedDataInvalidFailInfo(0x60002007, "timestamp TSASignedData invalid failInfo"),
	
	timestampTSASignedDataPKIFreeTextFailure(0x60002008, "timestamp TSASignedData freeText fetch failure"),
	
	timestampTSASignedDataInvalidContentInfo(0x60002009, "timestamp TSASignedData invalid content"),



	timeStampTokenInfoMissingHashAlgorithm(0x60003001, "timeStampTokenInfo missing hashAlgorithm"),
	
	timeStampTokenInfoInvalidHashAlgorithm(0x60003002, "timeStampTokenInfo invalid hashAlgorithm"),
	
	timeStampTokenInfoMissingHashedMessage(0x60003003, "timeStampTokenInfo missing hashedMessage"),
	
	timeStampTokenInfoInvalidHashedMessage(0x60003004, "timeStampTokenInfo invalid hashedMessage"),
	
	timeStampTokenInfoGenTimeFormatFailure(0x60003005, "timeStampTokenInfo genTime format failure"),
	
	timeStampTokenInfoAccuracyFetchFailure(0x60003006, "timeStampTokenInfo accuracy fetch failure"),
	
	timeStampTokenInfoExtensionsFetchFailure(0x60003007, "timeStampTokenInfo extensions fetch failure"),
	
	timeStampTokenInfoNonceFetchFailure(0x60003008, "timeStampTokenInfo nonce fetch failure"),
	
	timeStampTokenInfoPolicyFetchFailure(0x60003009, "timeStampTokenInfo policy fetch failure"),
	
	timeStampTokenInfoSerialNumberFetchFailure(0x6000300A, "timeStampTokenInfo serialNumber fetch failure"),
	
	timeStampTokenInfoTsaNameFetchFailure(0x6000300B, "timeStampTokenInfo tsaName fetch failure"),
	
	timeStampTokenInfoVersionFetchFailure(0x6000300C, "timeStampTokenInfo version fetch failure"),



	timeStampTokenValidationFailure(0x60004000, "timeStampToken contentInfo object not for a timestamp"),
	
	timeStampTokenFailureWithTSAException(0x60004001, "timeStampToken construct throw TSAException"),
	
	timeStampTokenFailureWithIllegalArgumentException(0x60004002, "timeStampToken construct throw IllegalArgumentException"),
	
	timeStampTokenFailureWithIOException(0x60004003, "timeStampToken construct throw IOException"),
	
	timeStampTokenFailureWithException(0x60004004, "timeStampToken construct throw Exception"),
	
	timeStampTokenSourceDataFetchFailure(0x60004005, "timeStampToken sourceData fetch failure"),
	
	timeStampTokenSignedCertFetchFailure(0x60004006, "timeStampToken signedCert fetch failure"),
	
	timeStampTokenSignedCertMissing(0x60004007, "timeStampToken signedCert missing"),
	
	timeStampTokenSignedCertMoreThanOne(0x60004008, "timeStampToken signedCert more than one"),
	
	timeStampTokenSignedCertFetchCertBytesFailure(0x60004009, "timeStampToken signedCert fetch certBytes failure"),
	
	timeStampTokenSignedCertConvertToX509CertFailure(0x6000400A, "timeStampToken signedCert convert to X509Cert failure"),
	
	timeStampTokenSignedTimeMissing(0x6000400C, "timeStampToken missing signing-time attribute value"),
	
	timeStampTokenSignedTimeRequiredSingle(0x6000400E, "timeStampToken signing-time attribute MUST have a single attribute value"),
	
	timeStampTokenSignedTimeInvalidStructure(0x6000400F, "timeStampToken signing-time attribute value not a valid 'Time' structure"),

	timeStampTokenSignedDataInvalidSignature(0x60005001, "timeStampToken signature not valid"),
	
	timeStampTokenSignedCertInvalidValidate(0x60005002, "timeStampToken signercert validate not valid"),
	
	timeStampTokenSignedCertInvalidSignature(0x60005003, "timeStampToken signercert signature not valid"),
	
	timeStampTokenSignedCertIsRevoked(0x60005004, "timeStampToken signercert is revoked"),
	
	
	timestampHelperMissingTimestampConfig(0x60007001, "timestampHelper missing timestampConfig"),
	

	/**
	 * These base values have all low bits clear, so adding a subcode in description(int, String)
	 * keeps the block visible; for example, 0x70000000 with subcode 2 prints as "70000002".
	 */
	statusHttpError(0x40000000, "TSA response failure with HTTPStatusInfo"),
		
	statusVerifiedError(0x50000000, "Timestamp verified failure"),
	
	statusPkiError(0x70000000, "TSA response failure with PKIStatusInfo"),
	
	/**
	 * Integer.toHexString(-1) yields "ffffffff", so this constant's bundle key is "0xffffffff" and
	 * its description shows that code.
	 */
	UnknownError(-1, "TSA response failure with HTTPStatusInfo");
	
	
	/**
	 * Runs once per constant when the enum class initializes, so the Locale.getDefault() in effect
	 * at that moment fixes errorInfo for the life of the class; a later locale change has no
	 * effect.
	 */
	TSAErrorCode(int errorCode, String errorInfo) {
		String info;
		try {
			// Locale.getDefault 获取平台默认的locale, 从而根据请求不同的locale返回不同的properties文本信息
			ResourceBundle bundle = ResourceBundle.getBundle("timestampError", Locale.getDefault());
			// The key is built from lowercase hex without leading zeros; for example, 0x6000100A
			// looks up "0x6000100a", so property keys must use that spelling.
			info = bundle.getString("0x" + Integer.toHexString(errorCode));
		} catch (Exception e) {
			// Any failure, such as a missing bundle or a missing key (MissingResourceException),
			// falls back to the built-in English text, so enum initialization does not fail when
			// no properties file is present.
			info = errorInfo;
		}
		this.errorCode = errorCode;
		this.errorInfo = info;
	}
	

	/**
	 * This is the base code only; description adds a subcode to it when formatting and never
	 * changes this field.
	 */
	public final int errorCode;
	
	/**
	 * Holds the bundle text when the lookup succeeded, otherwise the constructor's fallback
	 * string.
	 */
	public final String errorInfo;
	
	/**
	 * Equivalent to description(0, null): the bare code with no appended message.
	 */
	final String description() {
		return description(0);
	}
	
	/**
	 * Equivalent to description(subcode, null): the code is offset by the subcode, with no
	 * appended message.
	 */
	final String description(int subcode) {
		return description(subcode, null);
	}
	
	/**
	 * Equivalent to description(0, message): the unshifted code, with the message placed on a
	 * second line.
	 */
	public String description(String message) {
		return description(0,message);
	}
	
	/**
	 * Formats "0x<hex(errorCode + subcode)>-<name padded to 24>: <errorInfo>" and appends the
	 * message, if any, on an indented new line.
	 */
	public String description(int subcode, String message) {
		// Calling super.toString() reaches Enum.toString, which returns the declared constant
		// name, such as "sslProtocolInvalid".
		String name = super.toString();
		// The sum is plain int arithmetic and is printed as unsigned hex; for example,
		// UnknownError (-1) plus subcode 1 gives 0 and prints "0".
		String code = Integer.toHexString(errorCode + subcode);
		String desc = null;
		if (null == message) {
			// %-24s left-aligns the name within at least 24 characters and never truncates it; for
			// example, "sslProtocolInvalid" (18 chars) gets 6 trailing spaces, giving
			// "0x60000011-sslProtocolInvalid      : <errorInfo>".
			desc = String.format("0x%s-%-24s: %s", code, name, errorInfo);
		}else{
			// The caller's message goes on a second line after a newline and two tabs.
			desc = String.format("0x%s-%-24s: %s\n\t\t%s", code, name, errorInfo, message);
		}
		return desc;
	}
}
