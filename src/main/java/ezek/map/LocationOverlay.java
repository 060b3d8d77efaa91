/*
 * Declares an empty class with no fields or methods.
 */
package ezek.map;

public class LocationOverlay {

}
