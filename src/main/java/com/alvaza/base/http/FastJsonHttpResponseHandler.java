package com.alvaza.base.http;

/**
 * A handler whose answer is bound to the type T by its subclass's parseResponse.
 */
public abstract class FastJsonHttpResponseHandler<T> extends AsyncHttpResponseHandler {
}
