package com.ericsson.watchpoint.cms.azuki.util;

/**
 * Azuki Constants
 * 
 */
public interface AzukiConstants {
}
