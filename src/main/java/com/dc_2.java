/*
 * One public static int, zero by default, shared program-wide.
 */
package com;

/** Index.startConvert sets a to 3600; TtsHelper.convertTextPlayAudio does no work without it. */
public class dc_2 {
    public static int a;
}
