/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package app.update.common;

public class UpdateManager {}
