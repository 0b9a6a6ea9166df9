package com.zenrivio.csp.internal.base.errorexception;

/**
 * Add different error serialization format to this. During instantiation the users decides, which serializer to use.
 */
public enum ErrorInfoSerializerType {
    /**
     * Used as keys in the ErrorDetails serializer map.
     */
    HTTP(0), CSP_BACKEND(1);
    
    private final int value;
    
    private ErrorInfoSerializerType(int value) {
        this.value = value;
    }
    
}
