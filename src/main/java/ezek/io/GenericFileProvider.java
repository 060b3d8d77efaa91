/*
 * Subclasses FileProvider unchanged, giving the app its own provider class.
 */
package ezek.io;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {}
