package com.belretra.traffic.util;

import java.util.Map;

/**
 * The answer of PayTask.payV2, read from the map that it returns: resultStatus ("9000" paid,
 * "6001" cancelled ...) and result (the payment's details).
 */
public class PayResult {

    private final Map<String, String> rawResult;
    private String resultStatus;
    private String result;

    public PayResult(Map<String, String> rawResult) {
        this.rawResult = rawResult;
        parseResult();
    }

    /** Reads the fields from the map again; a missing key leaves its field null. */
    public void parseResult() {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
