/*
 * Request parameter carrying three cookie strings; its cache key comes from BaseParam's JSON form
 * of these fields.
 */
package com.lantalio.atom.browser.patch.model;

import com.lantalio.atom.browser.patch.model.param.BaseParam;

public class GetUserByCookie extends BaseParam {

    public String qcookie;

    public String vcookie;

    public String tcookie;

}
