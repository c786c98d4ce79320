package com.huawei.hae.mcloud.bundle.base.common;

import java.util.Map;

/**
 * A request's url, headers and query parameters (null when none).
 */
public class Request {

    private final String url;
    private final Map<String, String> headers;

    private Request(Builder builder) {
        this.url = builder.url;
        this.headers = builder.headers;
    }

    public String url() {
        return url;
    }

    public Map<String, String> headers() {
        return headers;
    }

    /**
     * Nothing sets query parameters yet: the version checks send all they ask as headers.
     */
    public Map<String, String> bodies() {
        return null;
    }

    public static class Builder {
        private String url;
        private Map<String, String> headers;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder headers(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public Request build() {
            return new Request(this);
        }
    }
}
