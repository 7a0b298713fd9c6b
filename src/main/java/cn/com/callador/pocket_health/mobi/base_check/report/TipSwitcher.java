/*
 * Holds a list of CheckNote tips and shows one of them in a TextSwitcher, chosen by the item name
 * in the switcher's tag. bindSwitcher sets up the switcher and shows a first tip. It then puts a
 * TipTouchListener on the parent, which later calls showTip for a random matching tip. Tips must
 * be loaded with setTips or parseTips before binding. visibleKeys must be set whenever the name is
 * "all", because showTip reads both fields.
 */
package cn.com.callador.pocket_health.mobi.base_check.report;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextSwitcher;

import cn.com.callador.pocket_health.mobi.base_check.model.CheckNote;
import cn.com.callador.pocket_health.mobi.session.TextViewFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 在TextSwitcher中显示提示，TextSwitcher的tag指定提示项（或"all"）；
 * 触摸其父视图时随机切换提示
 */
public final class TipSwitcher {

    /**
     * Raw list of CheckNote objects, replaced as a whole by setTips or parseTips.
     */
    private List tips;

    private Context context;

    private TextViewFactory factory;

    /**
     * Searched as a substring: a tip is visible under "all" when its name occurs anywhere in this
     * text.
     */
    private String visibleKeys;

    public TipSwitcher(Context context) {
        factory = new TextViewFactory(context);
        this.context = context;
    }

    public List getTips() {
        return tips;
    }

    /**
     * @see android.widget.ViewSwitcher#setFactory
     */
    public void bindSwitcher(final TextSwitcher switcher) {
        if (switcher != null) {
            switcher.setFactory(factory);

            /*
             * Set the animation
             */
            final Animation in = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
            final Animation out = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);

            switcher.setInAnimation(in);
            switcher.setOutAnimation(out);

            // The tag holds the item name to match, or "all". The same name goes to the touch
            // listener, and the parent must be a View.
            final String defaultType = switcher.getTag().toString();
            final View view = (View) switcher.getParent();
            view.setOnTouchListener(new TipTouchListener(this, switcher, defaultType));

            showTip(switcher, defaultType, true);
        }
    }

    /**
     * (Called by TouchListener or bindSwitcher)
     *
     * @param name       String 对应于tips中的item值
     * @param sequential 是否循序查找
     */
    public void showTip(final TextSwitcher switcher, String name, boolean sequential) {
        // In sequential mode the first tip with exactly this name and kind 1 wins. Failing that,
        // the first tip whose name matches once "ecg" reads as "heartRate" wins, so "ecg" finds a
        // tip named "heartRate". A non-sequential call, or any call with "all", picks at random
        // instead.
        int filteredIndex = -1;
        if (sequential && !name.equals("all")) {
            for (int i = 0; i < tips.size(); i++) {
                if (((CheckNote) tips.get(i)).getName().equals(name)
                        && ((CheckNote) tips.get(i)).getKind() == 1) {
                    filteredIndex = i;
                    break;
                }
            }

            if (filteredIndex == -1) {
                for (int i = 0; i < tips.size(); i++) {
                    if (!((CheckNote) tips.get(i)).getName().replace("ecg", "heartRate").
                            equals(name.replace("ecg", "heartRate"))) {
                        continue;
                    }

                    filteredIndex = i;

                    break;
                }
            }
        } else {
            // 随机选取一条可见的或与name对应的提示
            for (int i = 0; i < tips.size() && filteredIndex == -1; i++) {
                final String tipName = ((CheckNote) tips.get(i)).getName();
                if ((name.equals("all") && visibleKeys.indexOf(tipName) != -1)
                        || tipName.replace("ecg", "heartRate").equals(name.replace("ecg", "heartRate"))) {
                    filteredIndex = i;
                }
            }
            // The first pass only proves that a candidate exists. Returning when there is none
            // keeps the random loop below from running forever.
            if (filteredIndex == -1) {
                return;
            }
            do {
                // Draws 0 to 99 and takes it modulo the list size, retrying until it lands on a
                // candidate. With 3 tips, a draw of 47 gives index 2.
                filteredIndex = (int) (Math.random() * 100) % tips.size();
            } while ((!name.equals("all")
                    || visibleKeys.indexOf(((CheckNote) tips.get(filteredIndex)).getName()) == -1)
                    && !((CheckNote) tips.get(filteredIndex)).getName().replace("ecg", "heartRate")
                    .equals(name.replace("ecg", "heartRate")));
        }
        if (filteredIndex == -1) {
            return;
        }
        switcher.setText("\t" + ((CheckNote) tips.get(filteredIndex)).getText());
    }

    public void setVisibleKeys(String visibleKeys) {
        this.visibleKeys = visibleKeys;
    }

    public void setTips(List tips) {
        this.tips = tips;
    }

    /**
     * Each map needs "item", "isDefault" and "tip" entries. isDefault must parse as an integer and
     * becomes the kind, where 1 marks the tip preferred in sequential mode.
     */
    public void parseTips(List items) {
        final List checkNotes = new ArrayList();
        for (int i = 0; i < items.size(); i++) {
            final Map item = (Map) items.get(i);
            final CheckNote checkNote = new CheckNote();
            checkNote.setName(item.get("item").toString());
            checkNote.setKind(Integer.parseInt(item.get("isDefault").toString()));
            checkNote.setText(item.get("tip").toString());

            checkNotes.add(checkNote);
        }
        tips = checkNotes;
    }
}
