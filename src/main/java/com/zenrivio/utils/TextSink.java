package com.zenrivio.utils;

/**
 * TextSink provides interface to write/append data to output stream.  
 * It can also provide an option to enable/disable the output stream.
 */
public interface TextSink {
	/**
	 * Sets output stream as enable or disable.  
	 * If output stream is disable then any call to append method should ignore the data.
	 */
	void setEnabled(boolean enable);
	
	/**
	 * If output stream is enable then appends the data to output stream.
	 */
	void append3(CharSequence csq);
	
	/**
	 * If output stream is enable then appends the data to output stream.
	 */
	void append2(String str);
}
