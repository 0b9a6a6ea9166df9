package com.zenrivio.dsf.scan.core;

/**
 * A source of objects to scan, all of one content type.
 */
public abstract class ObjectEnumerator {

    public interface Visitor {
        /**
         * @return false to stop the enumeration.
         */
        boolean visit(ScanObj obj);
    }

    public abstract String getContentType();

    /**
     * Hands every object to the visitor until it returns false.
     *
     * @return false when the visitor stopped it.
     */
    public abstract boolean enumerate(Visitor visitor);
}
