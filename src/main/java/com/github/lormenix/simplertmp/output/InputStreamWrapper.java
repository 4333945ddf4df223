/*
 * Single-method contract for handing an InputStream to its callers.
 */
package com.github.lormenix.simplertmp.output;

import java.io.InputStream;

public interface InputStreamWrapper {
    public InputStream getInputStream();
}
