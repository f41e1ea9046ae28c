package com.brinonix.buildmodel.core.exception;

/**
 * Authentication-specific failure. Handlers for BrinoNixException also catch it.
 */
public class BrinoNixAuthenticationException extends BrinoNixException {
  
  public BrinoNixAuthenticationException(String message) {
    super(message);
  }
}
