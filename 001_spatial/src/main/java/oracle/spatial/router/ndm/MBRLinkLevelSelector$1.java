/*
 * Declares an empty package-private class with no fields or methods.
 */
package oracle.spatial.router.ndm;

 class MBRLinkLevelSelector$1 {
}
