/*
 * Holds one AstigmatismRecord for the whole process in a singleton created at class load.
 * getResult returns null until setResult stores a record, and the record is kept exactly as given.
 */
package cn.com.callador.pocket_health.mobi.astigmatism.session;

import cn.com.callador.pocket_health.mobi.astigmatism.model.AstigmatismRecord;

public final class AstigmatismHolder {
    private static AstigmatismHolder instance = new AstigmatismHolder();
    private AstigmatismRecord result;

    private AstigmatismHolder() {
    }

    public static AstigmatismHolder getInstance() {
        return instance;
    }

    public final AstigmatismRecord getResult() {
        return result;
    }

    public final void setResult(AstigmatismRecord result) {
        this.result = result;
    }
}
