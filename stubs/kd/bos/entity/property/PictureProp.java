/* Stand-in for the host platform: a picture field; its value is the picture's url. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class PictureProp extends TextProp {

    public PictureProp(String name, LocaleString displayName) {
        super(name, displayName);
    }
}
