/*
 * Declares an empty public class with no fields or methods.
 */
package br.com.zenlalin.sigmaReceptor.view.util;

public class UserInterfaceUtils {
}
