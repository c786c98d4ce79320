/*
 * Picks a converter that turns a successful OkHttp Response into the value a caller receives,
 * chosen either from a requested class or from the type of a network callback. String and
 * InputStream results share one stateless converter each. Array and other classes get a new
 * Gson-backed converter on each call. Every converter consumes the response body, and the bean
 * converters log a warning and return null when the JSON does not fit the target type.
 */
package com.huawei.hae.mcloud.bundle.base.network.okhttp;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.huawei.hae.mcloud.bundle.base.network.callback.BeanCallback;
import com.huawei.hae.mcloud.bundle.base.network.callback.InputStreamCallback;
import com.huawei.hae.mcloud.bundle.base.network.callback.NetworkCallback;
import com.huawei.hae.mcloud.bundle.base.network.callback.StringCallback;
import com.huawei.hae.mcloud.bundle.log.MLog;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;

/**
 * 请求网络成功后对数据进行类型转换
 */
public final class Converters {

    /**
     * Both converters hold no state, so one instance of each serves every request.
     */
    private static final StringConverter STRING_CONVERT = new StringConverter();
    private static final InputStreamConverter INPUT_STREAM_CONVERTER = new InputStreamConverter();

    /**
     * Matches the class by identity. For example, String.class gives the string converter,
     * Item[].class gives a converter that parses a JSON array, and Item.class parses a JSON
     * object. c must be non-null because isArray() is called on it.
     */
    public static Converter getConverter(Class c) {
        if(c == String.class) {
            return STRING_CONVERT;
        } else if(c == InputStream.class) {
            return INPUT_STREAM_CONVERTER;
        } else if(c.isArray()) {
            return new BeanArrayConverter(c);
        } else {
            return new BeanConverter<>(c);
        }
    }

    /**
     * A null callback yields null. Callbacks that are not String, InputStream or Bean callbacks
     * fall back to the string converter.
     */
    public static Converter getConverter(NetworkCallback callback) {
        if(callback != null) {
            if(callback instanceof StringCallback) {
                return STRING_CONVERT;
            } else if(callback instanceof InputStreamCallback) {
                return INPUT_STREAM_CONVERTER;
            } else if(callback instanceof BeanCallback) {
                // The declared result type is dereferenced, so getResultType() must not return
                // null.
                Class c = ((BeanCallback)callback).getResultType();
                if(c.isArray()) {
                    return new BeanArrayConverter(c);
                }
                return new BeanConverter((Class<Object>) c);
            }
            return STRING_CONVERT;
        }
        return null;
    }

    public static class BeanConverter<T> implements Converter<T> {

        private final Class<T> mClass;

        public BeanConverter(Class<T> c) {
            mClass = c;
        }

        @Override
        public T convert(Response response)  throws IOException {
            if(response != null) {
                try {
                    // string() reads the whole body into memory, so the body cannot be read again
                    // afterwards.
                    String json = response.body().string();
                    return new GsonBuilder()
                            .disableHtmlEscaping()
                            .create()
                            .fromJson(json, mClass);
                }catch (JsonSyntaxException e) {
                    MLog.w("Network", "", e);
                    return null;
                }

            }
            return null;
        }
    }

    public static class BeanArrayConverter<T> implements Converter<T[]> {

        private final Class<T[]> mClass;

        public BeanArrayConverter(Class<T[]> c) {
            mClass = c;
        }

        /**
         * mClass is the array class itself, for example Item[].class, so Gson returns a typed
         * array directly.
         */
        @Override
        public T[] convert(Response response)  throws IOException {
            if(response != null) {
                try {
                    String json = response.body().string();
                    return new GsonBuilder()
                            .disableHtmlEscaping()
                            .create()
                            .fromJson(json, mClass);
                }catch (JsonSyntaxException e) {
                    MLog.w("Network", "", e);
                    return null;
                }

            }
            return null;
        }
    }

    static class InputStreamConverter implements Converter<InputStream> {

        @Override
        public InputStream convert(Response response)  throws IOException {
            // The stream is returned unread. The receiver owns it and must close it to release the
            // connection.
            return response.body().byteStream();
        }
    }


    static class StringConverter implements Converter<String> {

        @Override
        public String convert(Response response)  throws IOException {
            // Decodes the whole body using the charset from Content-Type, or UTF-8 when none is
            // given.
            return response.body().string();
        }
    }

    public interface Converter<T> {

        T convert(Response response) throws IOException;
    }

}
