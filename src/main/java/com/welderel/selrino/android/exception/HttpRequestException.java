/*
 * Carries a message for a failed HTTP request, either given directly or taken from a wrapped
 * exception. getMessage returns it in place of the superclass message; the wrapped exception
 * itself is not kept.
 */
package com.welderel.selrino.android.exception;

/**
 * Exception class for failed HTTP requests.
 */
public class HttpRequestException extends Exception {
  
  private String mMessage;
  
  public HttpRequestException(String message) {
    mMessage = message;
  }
  
  public HttpRequestException(Exception e) {
    mMessage = e.getMessage();
  }
  
  @Override
  public String getMessage() {
    return mMessage;
  }
}
