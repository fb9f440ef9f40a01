/*
 * Receives an HttpPostTask outcome: the body text on success, or an error message.
 */
package com.dr361.wubaby.http;

public interface HttpPostCallback {

	public void onError(String error);
	public void onCompleted(String response);
	
}
