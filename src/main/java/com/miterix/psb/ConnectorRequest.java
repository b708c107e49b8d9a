package com.miterix.psb;

/**
 * A failed call held for resending. data is the request's JSON string.
 */
public class ConnectorRequest {
    public Object data;
    public String method;
    public ConnectorCallback<?> success;
    public ConnectorCallback<Object> error;

    public ConnectorRequest(String method, Object data, ConnectorCallback<?> success, ConnectorCallback<Object> error) {
        this.method = method;
        this.data = data;
        this.success = success;
        this.error = error;
    }
}
