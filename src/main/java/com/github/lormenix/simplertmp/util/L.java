/*
 * Console logger in which t, d, i and w print only when isDebugEnabled returns true, while e
 * always prints the message, plus a stack trace in its two-argument form.
 */
package com.github.lormenix.simplertmp.util;

/**
 * L - (simple) logging class
 */
public class L {
    
    /**
     * Returns false, so every call to t, d, i and w prints nothing, and only e reaches standard
     * output.
     */
    public static boolean isDebugEnabled() {
        return false;
    }
    
    public static void t(String msg) {
        if (isDebugEnabled()) {
            System.out.println(msg);
        }
    }
    
    public static void d(String msg) {
        if (isDebugEnabled()) {
            System.out.println(msg);
        }
    }
    
    public static void i(String msg) {
        if (isDebugEnabled()) {
            System.out.println(msg);
        }
    }
    
    public static void w(String msg) {
        if (isDebugEnabled()) {
            System.out.println(msg);
        }
    }
    
    public static void w(String msg, Throwable t) {
        if (isDebugEnabled()) {
            System.out.println(msg);
            t.printStackTrace();
        }
    }
    
    public static void e(String msg) {
        System.out.println(msg);
    }

    public static void e(String msg, Throwable t) {
        System.out.println(msg);
        t.printStackTrace();
    }
}
