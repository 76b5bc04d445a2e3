/*
 * Serializable holder pairing a value string with the text displayed for it.
 */
package com.lantalio.atom.browser.patch.model;

import java.io.Serializable;

public class DisplayAndValue implements Serializable{
    private static final long serialVersionUID = 1L;
    public String value;
    public String display;
    
}
