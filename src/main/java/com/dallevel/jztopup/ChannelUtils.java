/*
 * Declares an empty holder class with no members or behaviour.
 */
package com.dallevel.jztopup;

public class ChannelUtils {
}
