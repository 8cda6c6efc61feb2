/*
 * Keeps a copy of the status text strings from a response and prints them as a list.
 */
package cfca.sadk.timestamp.client.bean;

import java.util.Arrays;

/**
 * 时间戳响应状态的文本说明（RFC 3161 PKIFreeText）<br/>
 */
public final class PKIFreeText {

    private final String[] freeTexts;

    public PKIFreeText(String[] freeTexts) {
        // A null array throws NullPointerException here; PKIStatusInfo avoids this by keeping a
        // null PKIFreeText.
        this.freeTexts = freeTexts.clone();
    }

    public String[] getFreeTexts() {
        return freeTexts.clone();
    }

    @Override
    public String toString() {
        return Arrays.toString(freeTexts);
    }
}
