/*
 * Checked exception with a message and optional cause, thrown by rename when the source path is
 * missing.
 */
package com.qualabex.hadoop;

/**
 * HDFS Exception for renaming errors
 *
 */
public class DFHDFSException extends Exception {
	 
	private static final long serialVersionUID = 6129300379832580080L;

	public DFHDFSException(String message) {
    	// Delegates with a null cause, so getCause returns null.
    	this(message, null);
	}
	
    public DFHDFSException(String message, Throwable cause) {
        super(message, cause);
    } 
}
