/*
 * Holds everything needed to post a failed request again: the method name, body data, reply type
 * and both callbacks, as public mutable fields.
 */
package com.miterix.psb;

import java.lang.reflect.Type;

public class ConnectorRequest {
    public Object data;
    public String method;
    public Type clazz;
    public ConnectorCallback<?> success;
    public ConnectorCallback<Object> error;

    public ConnectorRequest(String method, Object data, Type clazz, ConnectorCallback<?> success, ConnectorCallback<Object> error) {
        this.method = method;
        this.clazz = clazz;
        this.data = data;
        this.success = success;
        this.error = error;
    }
}
