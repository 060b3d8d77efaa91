// Stand-in for ARCore's UnavailableSdkTooOldException (com.google.ar.core, not served here): a checked exception the AR screen catches.
package com.google.ar.core.exceptions;

public class UnavailableSdkTooOldException extends Exception {
}
