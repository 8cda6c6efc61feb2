/*
 * Lists the HTTPS protocols the client can use, each carrying the protocol name string handed on
 * to the SSL layer.
 */
package cfca.sadk.timestamp.client.api;

import cfca.sadk.timestamp.client.conf.TscDefine;

/**
 * HTTPS 协议<br/>
 */
public enum SSLProtocolEnum {

    /** TLSv1.2 */
    TLSv1_2("TLSv1.2"),

    /** TLSv1.3 */
    TLSv1_3("TLSv1.3"),

    /** 国密SSL */
    GMTLSv1_1(TscDefine.GMSSL);

    private final String protocol;

    private SSLProtocolEnum(String protocol) {
        this.protocol = protocol;
    }

    public String getProtocol() {
        return protocol;
    }
}
