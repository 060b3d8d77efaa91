// Stand-in for ARCore's UnavailableUserDeclinedInstallationException (com.google.ar.core, not served here): a checked exception the AR screen catches.
package com.google.ar.core.exceptions;

public class UnavailableUserDeclinedInstallationException extends Exception {
}
