/*
 * Keeps one shared instance that loads the intelligence item list from ColorVisionDatabase on the
 * first getItems call and reuses it afterwards, next to an extras map that callers set and read
 * directly.
 */
package cn.com.callador.pocket_health.mobi.intelligence.cache;

import cn.com.callador.pocket_health.mobi.db.ColorVisionDatabase;

import java.util.List;
import java.util.Map;

/**
 * 智能项目数据缓存
 *
 */
public final class IntelligenceCache {
    private static IntelligenceCache instance = new IntelligenceCache();
    
    public static IntelligenceCache getInstance() {
        return instance;
    }
    
    private List items;
    
    public final List getItems() {
        // A null query result is not stored, so every later call queries the database again until
        // a list comes back.
        if(items != null) return items;
        ColorVisionDatabase db = new ColorVisionDatabase();
        List items = db.queryIntelligenceItems();
        db.close();
        
        this.items = items;
        return items;
    }

    public final void setExtras(Map extras) {
        this.extras = extras;
    }

    public final Map getExtras() {
        return extras;
    }

    private Map extras = null;
}
