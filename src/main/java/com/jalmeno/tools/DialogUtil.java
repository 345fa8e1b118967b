/*
 * Empty utility class with no members.
 */
package com.jalmeno.tools;

public class DialogUtil {
}
