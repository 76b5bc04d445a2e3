/*
 * Base for request parameters whose cache key is the object's own JSON text, so two parameters
 * with equal field values produce the same key.
 */
package com.lantalio.atom.browser.patch.model.param;

import com.lantalio.json.JsonUtils;
import com.lantalio.tools.log.QLog;

import java.io.Serializable;

public class BaseParam implements Serializable {

    public String newCacheKey() {
        // Stays null when JSON conversion throws; the exception is only logged, so callers must
        // handle a null key.
        String ret = null;
        try {
            ret = JsonUtils.toJsonString(this);
        } catch (Exception e) {
            QLog.e(e);
        }
        return ret;
    }

}
