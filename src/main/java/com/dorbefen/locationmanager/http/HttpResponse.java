package com.dorbefen.locationmanager.http;

import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResponse {
    public int status       = 0;
    public String responseText = "";

    public HttpResponse(int code, String text) {
        status = code;
        if (text != null) {
            responseText = text;
        }
    }

    public String getResponseText() { return responseText; }
    public int getStatus() { return status; }

    public Boolean isSuccess() {
        return ((status == 200) || (status == 201) || (status == 204));
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(AesStringDecoderTwo.decrypt(AesStringDecoder.decrypt("")), status);
            json.put(AesStringDecoderTwo.decrypt(AesStringDecoder.decrypt("")), responseText);
            json.put(AesStringDecoderTwo.decrypt(AesStringDecoder.decrypt("")), isSuccess());
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        }
        return json;
    }
}
