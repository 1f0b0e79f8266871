/*
 * Both init overloads only write an info line to the EagleEye self log and return true; neither
 * reads nor stores the application name.
 */
package com.taobao.eagleeye.addition;

import com.taobao.eagleeye.EagleEye;

public class EagleEyeAddition {
    public static boolean init(String appName) {
        EagleEye.selfLog("[INFO] EagleEyeAdditionConfig is already inited in Pandora.");
        return true;
    }
    public static boolean init() {
        EagleEye.selfLog("[INFO] EagleEyeAdditionConfig is already inited in Pandora.");
        return true;
    }
}
