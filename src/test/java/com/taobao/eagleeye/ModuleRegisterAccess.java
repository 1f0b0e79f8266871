package com.taobao.eagleeye;

import com.alibaba.apm.common.store.StoreHandler;

/**
 * Lets tests outside this package set the modules up as the program does.
 */
public final class ModuleRegisterAccess {

    private ModuleRegisterAccess() {
    }

    public static void init() {
        ModuleRegister.init();
    }

    /**
     * A store writing EAGLEEYE_LOG_DIR/name.log, as ModuleRegister's are.
     */
    public static StoreHandler fileStore(String name) {
        return new ModuleRegister.EagleEyeSimpleStoreHandler(name);
    }
}
