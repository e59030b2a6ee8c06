/*
 * Holds settings values as plain fields that are filled only through the setters; no getter reads
 * them back here, so each field keeps its last set value, or null or zero when never set.
 */
package unnamed;

import java.util.Date;

/**
 * Server settings read by ApiResponseParser.parseSettings.
 */
public class CurrencyRates {
    private String baseCode;
    /**
     * Kept as an int, exactly as passed in, not as a boolean.
     */
    private int symbolFirst;
    private Date updated;
    private String localeCode;
    private String apiKey;

    public void setBaseCode(String baseCode) {
        this.baseCode = baseCode;
    }

    public void setSymbolFirst(int symbolFirst) {
        this.symbolFirst = symbolFirst;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public void setLocaleCode(String localeCode) {
        this.localeCode = localeCode;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }
}
