/*
 * Generic envelope that pairs a reply's payload of type T with its error block. Callers read data
 * or error, and toString joins both through their own toString methods.
 */
package com.sydetix.plugins.xquality.data.feishuProjectDto.common;

public class FeishuProjectApiResponse<T> {
    private T data;
    private FeishuProjectApiError error;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public FeishuProjectApiError getError() {
        return error;
    }

    public void setError(FeishuProjectApiError error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return "ApiResponse{" +
                "data=" + data +
                ", error=" + error +
                '}';
    }
}
