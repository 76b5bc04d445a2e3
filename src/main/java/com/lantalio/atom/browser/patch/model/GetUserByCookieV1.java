/*
 * Adds a fourth cookie string, scookie, to the three-cookie request parameter.
 */
package com.lantalio.atom.browser.patch.model;

public class GetUserByCookieV1 extends GetUserByCookie {

    public String scookie;

}
