/*
 * Parses the server reply once, in the constructor; both classes are Serializable so WhiteList can
 * put the result in a Bundle.
 */
package com.quavidex.ccgame.http;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * The whitelist server's answer, read from {"content": {"validate": ...}}.
 */
public class WhiteValidateRequestResult implements Serializable {
    private Content content;

    public WhiteValidateRequestResult(JSONObject json) {
        JSONObject contentJson = json.optJSONObject("content");
        // Without a content object, content stays null, so callers must check getContent before
        // calling isValidate.
        if (contentJson != null) {
            // optBoolean returns false when "validate" is missing or cannot be read as a boolean,
            // so an incomplete reply reads as not validated.
            content = new Content(contentJson.optBoolean("validate"));
        }
    }

    public Content getContent() {
        return content;
    }

    public static class Content implements Serializable {
        private boolean validate;

        public Content(boolean validate) {
            this.validate = validate;
        }

        public boolean isValidate() {
            return validate;
        }
    }
}
