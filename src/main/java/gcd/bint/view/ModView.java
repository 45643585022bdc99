/*
 * Declares an empty class with no fields or methods.
 */
package gcd.bint.view;

public class ModView {

}
