package com.zenrivio.admediation;

/**
 * The networks an ad can come from.
 */
public interface AdNetwork {

    enum Type {
        FAN,
        DIRECT;

        public String getName() {
            return name();
        }
    }
}
