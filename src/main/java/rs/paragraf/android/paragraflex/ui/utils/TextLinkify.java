/*
 * An empty class with no fields or methods.
 */
package rs.paragraf.android.paragraflex.ui.utils;

public class TextLinkify
{
}
