/*
 * Declares an empty Vehicle type with no fields or methods.
 */
package at.obrerix.soundcontrol.data;

public class Vehicle {
}
