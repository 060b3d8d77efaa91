// Stand-in for ARCore's UnavailableApkTooOldException (com.google.ar.core, not served here): a checked exception the AR screen catches.
package com.google.ar.core.exceptions;

public class UnavailableApkTooOldException extends Exception {
}
