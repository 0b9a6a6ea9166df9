package com.zenrivio.csp.internal.base.errorexception;

import com.zenrivio.csp.common.constants.CspErrorType;
import com.zenrivio.csp.common.error.CspException;

import java.util.HashMap;

/**
 * The Class ErrorDetails. provides access to the error details: the error type, the message,
 * the error serializers and additional attributes.
 * The app can peek into these objects (when available) and view the errors.
 */
public class ErrorDetails implements CspException
{

    private CspErrorType errorType;
    // Object holds the string passed in by user
    private String message;
    // This has multiple serializers
    private HashMap<ErrorInfoSerializerType, ErrorInfo> serializers;
    // additional info on the error
    private HashMap<String, String> attributes;

    /**
     * Gets the serializer.
     * 
     * @param type the type
     * @return the serializer
     */
    public ErrorInfo getSerializer(ErrorInfoSerializerType type)
    {
        // Also null when null was stored for the type. NetworkErrorFactory stores null when the
        // body cannot be parsed.
        if (serializers != null && serializers.containsKey(type)) {
            return serializers.get(type);
        }
        return null;
    }

    @Override
    public String getMessage()
    {
        return message;
    }

    @Override
    public String getDescription()
    {
        // Null until setMessage is called.
        return message;
    }

    /**
     * Sets the error type.
     * 
     * @param type the new error type
     */
    public void setErrorType(CspErrorType type)
    {
        this.errorType = type;
    }

    /**
     * Sets the serializer.
     * 
     * @param type the type
     * @param errorInfo the error info
     */
    public void setSerializer(ErrorInfoSerializerType type, ErrorInfo errorInfo)
    {
        // The map is created on first use. A null errorInfo is stored as a real entry.
        if (serializers == null) {
            serializers = new HashMap<ErrorInfoSerializerType, ErrorInfo>();
        }
        serializers.put(type, errorInfo);
    }

    /**
     * Sets the message.
     * 
     * @param message the new message
     */
    public void setMessage(String message)
    {
        this.message = message;
    }

    /**
     * Put attribute.
     * 
     * @param key the key
     * @param value the value
     */
    public void putAttribute(String key, String value)
    {
        // The map is created on first use. Until then getAttribute returns null for every key.
        if (attributes == null) {
            attributes = new HashMap<String, String>();
        }
        attributes.put(key, value);
    }

    /**
     * Gets the error type.
     * 
     * @return the error type
     */
    public CspErrorType getErrorType()
    {
        return errorType;
    }
    
    /**
     * Gets the attribute.
     *
     * @param key the key
     * @return the attribute
     */
    public String getAttribute(String key)
    {
        // Null for a missing key and for a key stored with a null value alike.
        if (attributes != null && attributes.containsKey(key)) {
            return attributes.get(key);
        } else {
            return null;
        }
    }
}
