/*
 * Checked exception carrying an ErrorCode from connection setup; toString returns only the code's
 * enum name.
 */
package com.quadavan.blackbox;

public class CommunicationException extends Exception{

	private static final long serialVersionUID = 1L;
	private ErrorCode code;
	
	public CommunicationException(ErrorCode code){
		this.code = code;
	}
	
	public ErrorCode getCode() {
		return code;
	}
	
	@Override
	public String toString(){
		return code.name();
	}
}
