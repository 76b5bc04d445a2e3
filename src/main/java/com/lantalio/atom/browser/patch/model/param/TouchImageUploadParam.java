/*
 * Image-upload request parameter that copies user name, uuid and user id from the global
 * environment when constructed.
 */
package com.lantalio.atom.browser.patch.model.param;

import com.lantalio.atomenv.GlobalEnv;
import com.lantalio.patch.util.UCUtils;

/**
 * 
 * 上传图片参数
 * 
 */
public class TouchImageUploadParam extends BaseParam {
    private static final long serialVersionUID = 1L;

    /**
     * 用户名
     */
    public String userName;

    /**
     * uuid
     */
    public String uuid;

    /**
     * uid
     */
    public String userId;

    public TouchImageUploadParam() {

        // Filled only when the user check passes; otherwise userName, uuid and userId all stay
        // null.
        if(UCUtils.getInstance().userValidate()) {

            GlobalEnv env = GlobalEnv.getInstance();

            userName = env.getUserName();

            uuid = env.getUUID();

            userId = env.getUserId();
        }
    }
}
