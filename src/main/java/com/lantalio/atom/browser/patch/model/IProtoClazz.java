/*
 * Lets an implementer report which Wire message class it corresponds to.
 */
package com.lantalio.atom.browser.patch.model;

import com.squareup.wire.Message;

public interface IProtoClazz {

    Class<? extends Message> getProtoClazz();

}
