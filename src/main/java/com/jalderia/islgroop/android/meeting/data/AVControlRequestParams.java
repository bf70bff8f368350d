/*
 * Holds the four strings of an audio/video control request: who sent it, that sender's nickname,
 * the request itself and its parameters. They are set once in the constructor and read through
 * getters.
 */
package com.jalderia.islgroop.android.meeting.data;

public class AVControlRequestParams {

    private String requestor;

    private String requestorNickname;

    private String request;

    private String params;

    public AVControlRequestParams(String requestor, String requestorNickname, String request, String params) {
        this.requestor = requestor;
        this.requestorNickname = requestorNickname;
        this.request = request;
        this.params = params;
    }

    public String getRequestor() {
        return requestor;
    }

    public String getRequestorNickname() {
        return requestorNickname;
    }

    public String getRequest() {
        return request;
    }

    public String getParams() {
        return params;
    }

    /**
     * Checks only for null, so empty strings still count as valid.
     */
    public boolean isValid() {
        return requestor != null
                && requestorNickname != null
                && request != null
                && params != null;
    }
}
