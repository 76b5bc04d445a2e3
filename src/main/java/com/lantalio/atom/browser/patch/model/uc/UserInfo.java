/*
 * Serializable holder of a logged-in user's name, ids, phone number and three cookie strings, all
 * public and set directly.
 */
package com.lantalio.atom.browser.patch.model.uc;

import java.io.Serializable;

/**
 * The user object of a login result ("data.uinfo").
 */
public class UserInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public String userName;
    public String uuid;
    public String userId;
    public String phone;
    public String qcookie;
    public String vcookie;
    public String tcookie;
}
