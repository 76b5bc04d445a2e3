/*
 * Serializable set of three cookie strings, each defaulting to empty rather than null.
 */
package com.lantalio.atom.browser.patch.model.uc;

import java.io.Serializable;

public class UCookie implements Serializable {

    private static final long serialVersionUID = 1L;

    public String qcookie = "";

    public String vcookie = "";

    public String tcookie = "";

}
