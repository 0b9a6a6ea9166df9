package com.ixsarix.utils;

/**
 * Told by FilePostService when a file could not be uploaded.
 */
public interface FileUploadListener {

    /** The upload of a file of the given type failed; error says why. */
    void onFailure(int type, String error);
}
