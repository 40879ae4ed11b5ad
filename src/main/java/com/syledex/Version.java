/*
 * Holds the library version as a public string constant.
 */
package com.syledex;

public final class Version
{
    public final static String VERSION = "1.1.8";
}
