/*
 * Builds a settings dialog with one panel for reading settings and one for exam settings. Each
 * panel holds switches built from the database's setting definitions and starts from the user's
 * stored values. When exam settings exist, a tab switch chooses the visible panel; otherwise a
 * header image is shown and only the read panel is used. The read panel also gets a trailing
 * background-play switch tied to GlobalCache.backgroundPlay. Saving writes every switch state
 * under its tag, saves and reloads the database, then closes the dialog.
 */
package com.elnelor.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;

import com.elnelor.common.DebugCls;
import com.elnelor.common.LocalDatabase;
import com.elnelor.common.StrCls;
import com.elnelor.common.SyncClient;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.CGRect;
import com.elnelor.fsui.anUtils;
import com.elnelor.fsui.fsItemView;
import com.elnelor.fsui.fsSwitch;
import com.elnelor.struct.SETUI_INFO;

import java.util.List;

public class SetDialog extends BaseDialog
{
    public SetDialog(Context context, Resources resources,
                     Handler handler, CGRect rect) {
        super(context, resources, handler, rect);

        setBackgroundImage("comback_1136.png");
        // The design size is picked by screen class before any child is created: 853 high for
        // non-tall screens, 1136 for tall ones and 960 otherwise.
        if (anUtils.isNotTallScreen())
            setDesignSize(640, 853);
        else if (anUtils.isTallScreen())
            setDesignSize(640, 1136);
        else
            setDesignSize(640, 960);

        int fontSize = 20;
        // Row i sits at y = offset + i * interval, e.g. the third row (i = 2) at 100 + 160 = 260.
        int interval = 80;

        readPanel = new fsItemView(
                makeRect(center.x, 400, 640, 640), context);
        addChild(readPanel);
        examPanel = new fsItemView(
                makeRect(center.x, 400, 640, 640), context);
        // Only the read panel starts visible, matching the tab's default state 0.
        examPanel.visible = false;
        addChild(examPanel);

        // 加载点读设置
        int offset = 100;
        // Each definition's path is the key its value is stored under, and its mode is the
        // default.
        List<SETUI_INFO> sets = database.loadSetItems("ReadSet");
        readCount = sets.size();
        for (int i = 0; i < readCount; i++) {
            SETUI_INFO set = sets.get(i);
            // The stored user value wins; set.mode is used only when nothing is stored under
            // set.path.
            int mode = database.settings.getInt("UserSet", set.path, set.mode);
            addText(set.text, makeRect(120, i*interval + offset, 192, 80),
                    Color.BLACK, fontSize, 1, readPanel);
            // 开关
            String listImage = imageListFor(StrCls.split(set.value, ",").length);
            // The number of comma-separated labels picks the images: two labels take the two-state
            // list, four the four-state list, and any other count an empty string.
            readSwitches[i] = new fsSwitch(listImage, set.value, fontSize,
                    makeRect(center.x + 100, i*interval + offset, 272, 80), context);
            readSwitches[i].setTag(set.path);
            readSwitches[i].setState(mode);
            readPanel.addChild(readSwitches[i]);
        }
        // 添加后台播放选项
        addText("后台播放", makeRect(120, readCount*interval + offset, 192, 80),
                Color.BLACK, fontSize, 1, readPanel);
        // The background-play switch takes the row after the loaded items, with the labels "否,是"
        // for off and on.
        readSwitches[readCount] = new fsSwitch(imageListFor(2), "否,是", fontSize,
                makeRect(center.x + 100, readCount*interval + offset, 272, 80), context);
        readSwitches[readCount].setTag("BackPlay");
        // The boolean flag becomes state 0 or 1.
        readSwitches[readCount].setState(StrCls.boolToInt(GlobalCache.backgroundPlay));
        readPanel.addChild(readSwitches[readCount]);
        // The increment folds the extra switch into readCount, so the save loop writes it too and
        // it sits at readCount - 1.
        readCount++;

        // 加载练习设置
        sets = database.loadSetItems("ExamSet");
        examCount = sets.size();
        for (int i = 0; i < examCount; i++) {
            SETUI_INFO set = sets.get(i);
            int mode = database.settings.getInt("UserSet", set.path, set.mode);
            addText(set.text, makeRect(120, i*interval + offset, 192, 80),
                    Color.BLACK, fontSize, 1, examPanel);
            // 开关
            String listImage = imageListFor(StrCls.split(set.value, ",").length);
            examSwitches[i] = new fsSwitch(listImage, set.value, fontSize,
                    makeRect(center.x + 100, i*interval + offset, 272, 80), context);
            examSwitches[i].setTag(set.path);
            examSwitches[i].setState(mode);
            examPanel.addChild(examSwitches[i]);
        }

        // 切换按钮
        if (examCount > 0) {
            // Tab state 0 shows the read panel and state 1 the exam panel.
            tabSwitch = new fsSwitch("switch_tab0.png,switch_tab1.png",
                    "点读设置,练习设置", fontSize, makeRect(center.x, 50, 640, 100), context);
            tabSwitch.lineColor = 0xFFCCCCCC;
            tabSwitch.setState(0); // 默认显示点读设置
            tabSwitch.onClick = tabClick;
            addChild(tabSwitch);
        }
        else {
            // Without exam settings there is no tab switch, so tabClick never runs and the exam
            // panel stays hidden.
            addImage("ch_touchset.png", center.x, 70, 400, 100);
        }

        // 保存按钮
        createButton("保存", center.x, center.y + 370, 210, 80,
                "button_n.png", "button_p.png", saveClick);
    }

    String imageListFor(int stateCount) {
        // Maps a state count to its image list: 2 and 4 have images, any other count gets an empty
        // list.
        if (stateCount == 2) return twoStateImages;
        else if (stateCount == 4) return fourStateImages;
        else return "";
    }

    ////////////////////////////////////////////////////////////////////////////////
    // 私有变量、方法
    static String twoStateImages = "switch2_0.png,switch2_1.png";
    static String fourStateImages = "switch4_0.png,switch4_1.png,switch4_2.png,switch4_3.png";
    /**
     * Both switch arrays have this fixed length. The read panel uses one slot per loaded item plus
     * one for background play.
     */
    static int switchCount = 7;
    fsItemView readPanel;
    fsItemView examPanel;
    fsSwitch tabSwitch;
    fsSwitch[] readSwitches = new fsSwitch[switchCount];
    fsSwitch[] examSwitches = new fsSwitch[switchCount];
    int readCount;
    int examCount;

    SyncClient syncClient = GlobalCache.syncClient;
    LocalDatabase database = GlobalCache.database;
    DebugCls debug = GlobalCache.debug;

    // 选项卡点击事件
    View.OnClickListener tabClick = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                // 设置面板可见性
                int state = tabSwitch.getState();
                // The two panels always take opposite visibility.
                boolean showReadPanel = state == 0;
                readPanel.setHidden(!showReadPanel);
                examPanel.setHidden(showReadPanel);
            }
            catch (Exception ex) {
            }
        }
    };

    // 保存按钮点击事件
    View.OnClickListener saveClick = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                int i;
                // 保存点读设置
                for (i = 0; i < readCount; i++) {
                    // The loop also stores the background-play switch, under the tag "BackPlay".
                    database.settings.setInt("UserSet",
                            readSwitches[i].getTag(), readSwitches[i].getState());
                }
                // 后台播放
                GlobalCache.backgroundPlay =
                        StrCls.intToBool(readSwitches[readCount-1].getState());
                // 保存练习设置
                for (i = 0; i < examCount; i++) {
                    database.settings.setInt("UserSet",
                            examSwitches[i].getTag(), examSwitches[i].getState());
                }
                // Settings are saved before the database is reloaded, and syncState is set to 0
                // only after the reload.
                database.settings.save();
                database.reload();
                database.syncState = 0;

                // 显示提示信息
                if (GlobalCache.backgroundPlay)
                    showMessage("您设置了后台播放，有可能导致设备锁屏时出现黑屏。" +
                                "如果您遇到黑屏问题，取消后台播放即可解决。");
                // The dialog closes whether or not the background-play notice was shown.
                closeDialog();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

}
