/*
 * Declares an empty package-private class with no fields, methods or constructors.
 */
package oracle.spatial.router.ndm;

class RouterUserDataIO$1 {



}
