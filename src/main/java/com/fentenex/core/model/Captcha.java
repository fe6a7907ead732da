package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A captcha challenge: the image path under the base URL and the secret sent back with the answer.
 */
public class Captcha implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("url")
    private String url;
    @SerializedName("secret")
    private String secret;

    public Captcha(String url, String secret) {
        this.url = url;
        this.secret = secret;
    }

    public String getUrl() {
        return url;
    }

    public String getSecret() {
        return secret;
    }
}
