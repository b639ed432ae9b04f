/*
 * Forwards the outcome of an HTTP request to native code under its request id. The body is passed
 * only for an OK result, and an empty string is passed otherwise.
 */
package com.elravo.fzmobile.fzview;

import com.elravo.fzmobile.http.HttpResult;
import com.elravo.fzmobile.http.ResponseHandler;
import com.elravo.fzmobile.http.ResultCode;

class HttpResponseCallback implements ResponseHandler {
        private final int requestId;

        HttpResponseCallback(int requestId) {
            this.requestId = requestId;
        }

        @Override
        public void onFailure(HttpResult result) {
            int statusCode;
            // A failure with no HTTP status gets a code outside the HTTP range: 1001 for a network
            // error and 1002 for an unexpected error. Any other result code passes on the
            // response's own status code.
            if (ResultCode.NETWORK_ERROR.equals(result.resultCode)) {
                statusCode = 1001;
                
            } else if (ResultCode.UNEXPECTED_ERROR.equals(result.resultCode)) {
                statusCode = 1002;
            } else {
                statusCode = result.statusCode;
            }
            NativeHelper.nativeHttpRequestCallback(requestId, statusCode, "");
        }

        @Override
        public void onSuccess(HttpResult result) {
            if (ResultCode.OK.equals(result.resultCode)) {
                NativeHelper.nativeHttpRequestCallback(requestId, result.statusCode, result.body);
            } else {
                NativeHelper.nativeHttpRequestCallback(requestId, result.statusCode, "");
            }
        }
    }
